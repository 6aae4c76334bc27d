// Stand-in for the host platform: gray metadata service (the stand-in has no gray groups).
package kd.bos.metagray;

import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.gray.MetaGrayInfo;

public class MetaGrayService {
    public List<MetaGrayInfo> getGrayInfoByGroup(String grayGroup) {
        return new ArrayList<>();
    }
}
