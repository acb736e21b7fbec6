/*
 * Turns a word's example sentences into list rows, each showing one sentence's English and Chinese
 * text from english_item_word_sentence. getView inflates a row only when there is none to recycle
 * and caches its two text views in a ViewHolder kept as the row's tag, so recycled rows skip the
 * lookups.
 */
package com.brimera.MicroClassPhone.book.english.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.book.english.bean.Sentence;

import java.util.List;

public class SentenceAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Sentence> sentences;

    /**
     * Keeps the given list, which must be non-null since getCount and getView read it directly.
     */
    public SentenceAdapter(Activity activity, List<Sentence> list) {
        this.sentences = list;
        this.inflater = LayoutInflater.from(activity);
    }

    public int getCount() {
        return this.sentences.size();
    }

    public Object getItem(int position) {
        return getSentence(position);
    }

    public Sentence getSentence(int position) {
        return this.sentences.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.english_item_word_sentence, null);
            holder = new ViewHolder();
            holder.englishText = (TextView) convertView.findViewById(R.id.englishText);
            holder.chineseText = (TextView) convertView.findViewById(R.id.chineseText);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag(); // 把数据取出来
        }

        // Both texts are set on every bind, so a recycled row never keeps the previous sentence.
        Sentence sentence = this.sentences.get(position);
        holder.englishText.setText(sentence.getEnglishText());
        holder.chineseText.setText(sentence.getChineseText());
        return convertView;
    }

    static class ViewHolder {
        public TextView englishText;
        public TextView chineseText;
    }

}
