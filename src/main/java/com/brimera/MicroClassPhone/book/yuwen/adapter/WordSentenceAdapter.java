/*
 * Lists WordSentence objects one per row, putting each sentence's English text and Chinese text
 * into two TextViews of a recycled row layout. getItem and getSentence read the same list by
 * position. getCount and getView use the list directly, so it must be non-null while the adapter
 * is attached.
 */
package com.brimera.MicroClassPhone.book.yuwen.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.book.yuwen.model.WordSentence;

import java.util.List;

public class WordSentenceAdapter extends BaseAdapter{

	@Override
    public Object getItem(int i) {
        return this.getSentence(i);
    }

	static class ViewHolder{
		public TextView englishText;
		public TextView chineseText;
	}
	
	private List<WordSentence> items;
    private LayoutInflater inflater;
    
    public WordSentenceAdapter(Activity activity, List<WordSentence> items)
    {
        this.items = items;
        this.inflater = LayoutInflater.from(activity);
    }
	
	@Override
	public int getCount() {
		return items.size();
	}
	
    public WordSentence getSentence(int i) {
        return items.get(i);
    }

	@Override
	public View getView(int i, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
        // Inflating and looking up the two TextViews happens only for a new row; recycled rows
        // reuse the holder saved in their tag.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.yuwen_item_word_sentence, null);
            holder = new ViewHolder();
            holder.englishText = (TextView)convertView.findViewById(R.id.englishText);
            holder.chineseText = (TextView)convertView.findViewById(R.id.chineseText);
            convertView.setTag(holder);
        } 
        else {
            holder= (ViewHolder)convertView.getTag();
        }
        WordSentence sentence = items.get(i);
        holder.englishText.setText(sentence.getEnglish());
        holder.chineseText.setText(sentence.getChinese());
		return convertView;
	}
	
    public long getItemId(int i) {
        return i;
    }
}
