package a.a.a.a.b;

import java.util.LinkedHashMap;

/**
 * 容量固定、按访问顺序排列的缓存表（最近最少使用的条目在最前）
 */
public class c<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    private final int a;

    public c(int a) {
        super(16, 0.75f, true);
        this.a = a;
    }

    /**
     * @return 条目数是否已达到容量
     */
    public boolean h() {
        return size() >= a;
    }

    /**
     * @return 容量
     */
    public int i() {
        return a;
    }

    /**
     * @return 最近最少使用的键，表为空时为 null
     */
    public K g() {
        return isEmpty() ? null : keySet().iterator().next();
    }
}
