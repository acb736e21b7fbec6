package com.brimera.MicroClassPhone.tool.cidian.api;

/**
 * 单字查询: the character entry with pinyin (readings joined by commas), bihua, bushou, jijie.
 */
public class CharRequest extends DictionaryRequest {

    public CharRequest(String word) {
        super("/api/zi", word);
    }
}
