/*
 * Orders string keys by String.compareTo, which is UTF-16 code-unit order, so uppercase keys sort
 * before lowercase ones and a null key throws.
 */
package com.zenlanor.gameassistant.net;

import java.util.Comparator;

/**
 * 字符key值大小比较
 */
public class StringComparator implements Comparator<String> {

    @Override
    public int compare(String s1, String s2) {
        return s1.compareTo(s2);
    }
}
