// Stand-in for the host platform: the language enum.
package kd.bos.lang;

public enum Lang {
    zh_CN
}
