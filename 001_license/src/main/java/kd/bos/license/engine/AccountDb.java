/*
 * Gives each account of the current tenant, one after another, its own connection and passes both
 * to a caller-supplied callback. The connection is released after each account. A SQL failure
 * stops the loop at that account and is rethrown as a business exception carrying the account id.
 * LicenseSnapshotEngine and LicenseUserRelEngine run their per-account reads and writes through
 * it.
 */
package kd.bos.license.engine;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.exception.KDBizException;

/** Runs work on the database of every account of the current tenant, as LicenseCache reads the user indexes. */
final class AccountDb {

    /**
     * The callback may throw SQLException, which forEachAccount turns into a KDBizException.
     */
    interface Work {
        void run(Account account, Connection conn) throws SQLException;
    }

    private AccountDb() {
    }

    static void forEachAccount(Work work) {
        List<Account> accounts = AccountUtils.getAllAccounts(RequestContext.get().getTenantId());
        for (Account account : accounts) {
            Connection conn = null;
            try {
                conn = MCDBUtil.getConnection(account, AccountUtils.getTenantDBInfo(account));
                work.run(account, conn);
            } catch (SQLException e) {
                // The first failing account ends the loop, so later accounts are not visited;
                // earlier accounts keep whatever the work already wrote, since no transaction
                // spans them.
                throw new KDBizException("License data of account " + account.getAccountId() + ": " + e.getMessage());
            } finally {
                // Runs after every account, on success or failure, so at most one connection is
                // held at a time.
                SQLUtils.cleanup(null, null, conn);
            }
        }
    }
}
