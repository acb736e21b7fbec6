package com.brimera.MicroClassPhone.tool.cidian.api;

/**
 * 词语查询: the word entry with pinyin, content, example, jin (synonyms), fan (antonyms).
 */
public class WordRequest extends DictionaryRequest {

    public WordRequest(String word) {
        super("/api/ci", word);
    }
}
