package com.webank.base.util.random;

import java.security.SecureRandom;

/**
 * 随机数工具类
 */
public class RandomUtils {
    /**
     * 生成随机的Int<br>
     * 参数n必须大于0，否则返回0
     * @param n 生成随机数大小
     * @return 最终生成的结果
     */
    public static int randomInt(int n){
        // SHA1PRNG lookup failure or n <= 0 (nextInt rejects it) lands in the catch, so the caller
        // gets 0.
        int rtnNum = 0;
        try {
            final SecureRandom srand = SecureRandom.getInstance("SHA1PRNG");
            rtnNum = srand.nextInt(n);
        }catch(Exception e){
            e.printStackTrace();
        }

        return rtnNum;
    }

    /**
     * 生成随机数字字符串<br>
     * 参数n必须大于0，否则返回空字符<br>
     *
     * @param n 生成随机数字长度
     * @return 最终生成的结果
     */
    public static String randomDigits(final int n) {
        String result = "";
        try {
            final SecureRandom srand = SecureRandom.getInstance("SHA1PRNG");
            // Each pass appends one decimal digit (0 to 9) from nextInt(10). The break and
            // substring keep the result at exactly n.
            for (int i = 0; i < n; i++) {
                result = result + new Integer(srand.nextInt(10)).toString();
                if (result.length() >= n)
                    break;
            }
            // n = 0 gives ""; a negative n makes substring throw, caught below, returning "".
            return result.substring(0, n);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 生成随机字母字符串<br>
     * 参数n必须大于0，否则返回空字符
     *
     * @param n 生成随机数字长度
     * @return 最终生成的结果
     */
    public static String randomLetters(final int n) {
        String result = "";
        try {
            final SecureRandom srand = SecureRandom.getInstance("SHA1PRNG");
            StringBuffer strBuffer = new StringBuffer();
            for (int i = 0; i < n; i++) {
                // The remainder lies in -51..51, so abs maps it to 0..51; e.g. -53 % 52 = -1 gives
                // 1, i.e. 'B'.
                int num = Math.abs(srand.nextInt() % 52); // 0-25为大写字母，26-51为小写字母
                char c;
                if (num >= 26) {
                    c = (char) ('a' + num - 26);
                    strBuffer.append(c);
                } else {
                    c = (char) ('A' + num);
                    strBuffer.append(c);
                }
            }
            result = strBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
