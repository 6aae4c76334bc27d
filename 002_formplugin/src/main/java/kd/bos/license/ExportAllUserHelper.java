/*
 * Creates a fresh folder, named by a random UUID, for each export, so exports with the same file
 * name never overwrite each other. It then writes a header row of localized captions and one row
 * per user. A user's product instances and license groups are merged from the user and from each
 * entry of the user's instance details. Duplicates are dropped in first-seen order, and each list
 * is joined with ";". The returned URL carries the folder-relative id, which is URL-encoded.
 */
package kd.bos.license;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.bean.CloudUserInfo;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes the users' license list to an .xlsx file in the download folder (system property
 * license.download.dir, default &lt;tmp&gt;/license-download) and gives its download URL.
 */
public class ExportAllUserHelper {
    /**
     * Resource project for every header caption and for the sheet name.
     */
    private static final String RES = "bos-license-formplugin";

    /**
     * Last path segment of the written file, which ends up at <download folder>/<uuid>/<fileName>.
     */
    private final String fileName;

    public ExportAllUserHelper(String fileName) {
        this.fileName = fileName;
    }

    /** Writes one row per user; returns "/download.do?id=<id>", the file being &lt;download folder&gt;/&lt;id&gt;. */
    public String execute(List<CloudUserInfo> users) throws IOException {
        // A 32-character hex UUID (dashes removed), then "/", then the file name. The same string
        // is both the path under the download folder and the download id.
        String id = UUID.randomUUID().toString().replace("-", "") + "/" + fileName;
        File file = new File(getDownloadDir(), id);
        // The parent is the new UUID folder; mkdirs creates it and the download root when needed.
        // A failure throws before any workbook is built.
        if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
            throw new IOException("cannot create " + file.getParentFile());
        }
        String[] headers = {
            ResManager.loadKDString("用户ID", "ExportAllUserHelper_0", RES),
            ResManager.loadKDString("姓名", "ExportAllUserHelper_1", RES),
            ResManager.loadKDString("手机号", "ExportAllUserHelper_2", RES),
            ResManager.loadKDString("邮箱", "ExportAllUserHelper_3", RES),
            ResManager.loadKDString("工号", "ExportAllUserHelper_4", RES),
            ResManager.loadKDString("状态", "ExportAllUserHelper_5", RES),
            ResManager.loadKDString("已删除", "ExportAllUserHelper_6", RES),
            ResManager.loadKDString("产品实例", "ExportAllUserHelper_7", RES),
            ResManager.loadKDString("许可分组", "ExportAllUserHelper_8", RES)};
        // Both resources close when the block ends, the stream after the workbook.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet(ResManager.loadKDString("用户许可分组", "ExportAllUserHelper_9", RES));
            Row head = sheet.createRow(0);
            for (int i = 0; i < headers.length; i++) {
                head.createCell(i).setCellValue(headers[i]);
            }
            // Row 0 holds the captions, so user rows start at 1.
            int rowNum = 1;
            // A null list still yields a file with the header row only.
            if (users != null) {
                for (CloudUserInfo user : users) {
                    // LinkedHashSets keep first-seen order without duplicates; a prod_group "A;B"
                    // plus detail groups "B; C" gives "A;B;C".
                    Set<String> insts = new LinkedHashSet<>();
                    Set<String> groups = new LinkedHashSet<>();
                    addAll(groups, user.getProd_group());
                    if (user.getInstDetail() != null) {
                        for (Map<String, String> detail : user.getInstDetail()) {
                            addAll(insts, detail.get("prod_inst_code"));
                            addAll(groups, detail.get("prod_group"));
                        }
                    }
                    Row row = sheet.createRow(rowNum++);
                    // The uid goes in as text, not as a number cell.
                    row.createCell(0).setCellValue(String.valueOf(user.getUid()));
                    row.createCell(1).setCellValue(text(user.getName()));
                    row.createCell(2).setCellValue(text(user.getPhone()));
                    row.createCell(3).setCellValue(text(user.getEmail()));
                    row.createCell(4).setCellValue(text(user.getMid()));
                    row.createCell(5).setCellValue(user.getStatus());
                    row.createCell(6).setCellValue(user.getIs_delete());
                    row.createCell(7).setCellValue(String.join(";", insts));
                    row.createCell(8).setCellValue(String.join(";", groups));
                }
            }
            workbook.write(out);
        }
        // Encoding turns the "/" between UUID and name into %2F, so the whole id travels as one
        // query value.
        return "/download.do?id=" + URLEncoder.encode(id, StandardCharsets.UTF_8);
    }

    /** The folder the files are written to. */
    private static File getDownloadDir() {
        // The system property wins; otherwise the folder is <java.io.tmpdir>/license-download.
        return new File(System.getProperty("license.download.dir",
                new File(System.getProperty("java.io.tmpdir"), "license-download").getPath()));
    }

    /**
     * Splits on ";", trims each part and skips blank ones; a null value adds nothing.
     */
    private static void addAll(Set<String> set, String values) {
        if (values == null) {
            return;
        }
        for (String value : values.split(";")) {
            if (!value.trim().isEmpty()) {
                set.add(value.trim());
            }
        }
    }

    /**
     * Maps null to "", so string cells are never set from null.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }
}
