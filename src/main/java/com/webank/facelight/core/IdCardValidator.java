/*
 * Checks an 18-digit resident ID number in stages and returns the input on success, or the message
 * of the first stage that fails.
 */
package com.webank.facelight.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 18 位居民身份证号校验: 格式、出生日期、校验位. 通过时返回号码本身, 否则返回原因.
 */
public class IdCardValidator {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECKS = "10X98765432";

    public static String validate(String idNo) {
        // Only an upper-case X is accepted as the last character.
        if (idNo == null || !idNo.matches("\\d{17}[\\dX]")) {
            return "身份证号码应为18位, 前17位为数字, 最后一位为数字或X";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Strict parsing rejects dates like 19990230 instead of rolling them into March.
        format.setLenient(false);
        try {
            Date birth = format.parse(idNo.substring(6, 14));
            // Years before 1900 and dates after today fail.
            if (birth.after(new Date()) || idNo.substring(6, 8).compareTo("19") < 0) {
                return "身份证出生日期无效";
            }
        } catch (ParseException e) {
            return "身份证出生日期无效";
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idNo.charAt(i) - '0') * WEIGHTS[i];
        }
        // The weighted sum mod 11 indexes CHECKS: remainder 2 requires X, remainder 0 requires 1.
        if (CHECKS.charAt(sum % 11) != idNo.charAt(17)) {
            return "身份证校验位无效";
        }
        // Success returns the number itself, so callers tell success by comparing with the input.
        return idNo;
    }
}
