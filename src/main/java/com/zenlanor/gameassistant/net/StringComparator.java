package com.zenlanor.gameassistant.net;

import java.util.Comparator;

/**
 * 字符key值大小比较
 */
public class StringComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        String s1 = (String) o1;
        String s2 = (String) o2;
        return s1.compareTo(s2);
    }
}
