package com.brimera.MicroClassPhone.tool.cidian.api;

/**
 * 成语查询: the idiom entry with pinyin, chengyujs, example, from, tongyi, fanyi.
 */
public class IdiomRequest extends DictionaryRequest {

    public IdiomRequest(String word) {
        super("/api/chengyu", word);
    }
}
