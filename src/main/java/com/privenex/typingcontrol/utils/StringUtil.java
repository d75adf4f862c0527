/*
 * Extracts the characters that differ between two strings by comparing them position by position.
 */
package com.privenex.typingcontrol.utils;

import com.privenex.taflib.helpers.LangHelper;

public class StringUtil {
    static int INDEX_NOT_FOUND = -1;
    static String EMPTY = "";
    /**
     * A null input returns the other string, and equal strings return empty. Otherwise every
     * position where the characters differ contributes the character from the longer string, or
     * from typedMessage on a tie. For example, "cat" against "cart" differs at positions 2 and 3,
     * giving "rt".
     */
    public static String  difference (String originalMessage, String typedMessage) {
        if (originalMessage == null) {
            return typedMessage;
        }
        if (typedMessage == null) {
            return originalMessage;
        }
        if(originalMessage.equals(typedMessage)) {
            return EMPTY;
        }
        String result=EMPTY;
        int maxLen = LangHelper.max(originalMessage.length(), typedMessage.length());
        for (int i=0; i < maxLen ; i++) {
            String s1 = i < originalMessage.length() ? originalMessage.charAt(i)+"" : "";
            String s2 = i < typedMessage.length() ? typedMessage.charAt(i)+"" : "";
            if(!s1.equals(s2)) {
                if(originalMessage.length() > typedMessage.length()) {
                    result+=s1;
                }else {
                    result += s2;
                }
            }
        }
        return result;
    }


}
