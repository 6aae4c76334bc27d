// Stand-in for the host platform: a metadata entry of a gray group.
package kd.bos.entity.gray;

public class MetaGrayInfo {
    private final String number;

    public MetaGrayInfo(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
