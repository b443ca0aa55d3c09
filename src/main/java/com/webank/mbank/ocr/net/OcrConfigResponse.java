/*
 * Recognition config: per-model entries in special_phones, plus one block in other_phones.
 */
package com.webank.mbank.ocr.net;

import java.io.Serializable;

public class OcrConfigResponse implements Serializable {
    public PhoneModelInfo[] special_phones;
    public OcrConfigBlock other_phones;
}
