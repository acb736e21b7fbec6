/*
 * Shows one word at a time from a list in views already laid out in the activity: the word's
 * picture, its English, pinyin and Chinese text, and its example sentences. getFirst, getNext,
 * getPrevious, move and getCurrent share index and currentWord, and each calls showWord to redraw
 * once a word is found. Taps on the word views reach the handler as MSG_WORD_SOUND messages. pause
 * and release clear the queued messages, the held bitmap and the references.
 */
package com.brimera.MicroClassPhone.book.english;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.book.english.adapter.SentenceAdapter;
import com.brimera.MicroClassPhone.book.english.bean.Word;
import com.util.BitmapUtils;
import com.util.log.Logger;
import com.view.ToastUtil;

import java.io.File;
import java.util.List;

public class WordView {

    /**
     * Word last drawn by a navigation method; the click listeners read it when tapped, so a tap
     * before any word is shown sends a null word.
     */
    public Word currentWord;
    public List<Word> words;
    /**
     * Position of the shown word in words; -1 means no word chosen yet, as set by the constructor
     * and setWords.
     */
    public int index;
    private static final String TAG = "EnglishWordView";
    /**
     * Only one picture is held; it is recycled before the next decode and in release.
     */
    private Bitmap bitmap;
    private String bookDir;

    private Activity activity;
    private Handler handler;
    private ViewGroup rootView;
    private ImageView wordImage;
    private TextView englishText;
    private TextView pinyinText;
    private TextView chineseText;
    private ListView sentenceList;

    public WordView(Activity activity, Handler handler, String bookDir) {
        this.activity = activity;
        this.handler = handler;
        this.bookDir = bookDir;
        rootView = (ViewGroup) activity.findViewById(R.id.wordRootView);
        wordImage = (ImageView) activity.findViewById(R.id.wordImage);
        englishText = (TextView) activity.findViewById(R.id.englishText);
        pinyinText = (TextView) activity.findViewById(R.id.pinyinText);
        chineseText = (TextView) activity.findViewById(R.id.chineseText);
        sentenceList = (ListView) activity.findViewById(R.id.sentenceList);

        this.index = -1;
        bindListeners();
    }

    /**
     * English text, picture and pinyin send speech flag 1 and the Chinese text sends 0, carried in
     * arg1.
     */
    private void bindListeners() {
        englishText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendWordMessage(currentWord, 1);
            }
        });
        wordImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendWordMessage(currentWord, 1);
            }
        });
        pinyinText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendWordMessage(currentWord, 1);
            }
        });
        chineseText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendWordMessage(currentWord, 0);
            }
        });
    }

    // 单词点击消息，what 固定为 MSG_WORD_SOUND
    private void sendWordMessage(Word word, int speech) {
        // Drops a word message still waiting in the queue, so quick repeated taps leave only the
        // latest word pending.
        handler.removeMessages(EnglishActivity.MSG_WORD_SOUND);
        Message msg = new Message();
        msg.what = EnglishActivity.MSG_WORD_SOUND;
        msg.obj = word;
        msg.arg1 = speech;
        handler.sendMessage(msg);
    }

    public void onDestroy() {

    }

    /**
     * Drops a word tap that is still queued, so no word sound starts once the view is left.
     */
    public void pause() {
        // release sets handler to null, so this check lets pause run after release.
        if (handler != null)
            handler.removeMessages(EnglishActivity.MSG_WORD_SOUND);
    }

    public void setVisibility(int visibility) {
        rootView.setVisibility(visibility);
    }

    /**
     * Keeps the caller's list itself, so release clearing it also empties the caller's list. A
     * null list is ignored and the old words and index stay.
     */
    public void setWords(List<Word> words) {
        if (words == null)
            return;
        this.index = -1;
        this.words = words;
    }

    /**
     * Stores position - 1 so that the next getNext or move lands on position: setPosition(0) sets
     * index -1 and getNext then shows word 0. Negative positions are ignored.
     */
    public void setPosition(int position) {
        if (position > -1)
            this.index = position - 1;
    }

    /**
     * 获取当前位置的单词
     *
     * @return 当前单词
     */
    public Word getCurrent() {
        // Redraws the word at index without moving; null while index is -1 or past the end.
        if (this.words == null || this.index < 0 || this.words.size() < 1)
            return null;
        if (this.index >= this.words.size())
            return null;
        currentWord = this.words.get(this.index);
        if (currentWord == null)
            return null;
        this.showWord();
        return currentWord;
    }

    /**
     * 回到第一个单词
     *
     * @return 第一个单词
     */
    public Word getFirst() {
        // Right after setWords the index is -1, so this returns null until another method has
        // chosen a word.
        if (this.words == null || this.index < 0 || this.words.size() < 1)
            return null;
        this.index = 0;
        currentWord = this.words.get(this.index);
        if (currentWord == null)
            return null;
        this.showWord();
        return currentWord;
    }

    /**
     * 按方向移到下一个单词：-1 到末尾停住，2 到末尾回到第一个
     *
     * @return 移动后的单词
     */
    public Word move(int direction) {
        // Directions other than -1 and 2 leave index as it is and just redraw that word. With 3
        // words and index 2, move(-1) stays on word 2 and move(2) wraps to word 0.
        if (this.words == null) {
            return null;
        }
        switch (direction) {
            case -1:
                if (this.words.size() - 1 > this.index) {
                    this.index++;
                }
                break;
            case 2:
                if (this.words.size() - 1 > this.index) {
                    this.index++;
                } else
                    this.index = 0;
                break;
        }
        if (this.index < 0 || this.index >= this.words.size()) {
            return null;
        }

        currentWord = this.words.get(this.index);
        if (currentWord == null) {
            return null;
        }
        this.showWord();
        return currentWord;

    }

    /**
     * 获取下一个单词
     *
     * @return 下一个单词
     */
    public Word getNext() {
        if (this.words == null) {
            return null;
        }
        // Stops at the end without wrapping; index stays on the last word and null is returned.
        if (this.words.size() - 1 > this.index) {
            this.index++;
        } else
            return null;
        currentWord = this.words.get(this.index);
        if (currentWord == null) {
            return null;
        }
        this.showWord();
        return currentWord;

    }

    /**
     * 获取前一个值
     *
     * @return 前一个值
     */
    public Word getPrevious() {
        // At the first word, or with none chosen, shows a toast and leaves index unchanged.
        if (this.index <= 0) {
            ToastUtil.show(activity, R.drawable.tips_warning, "前面没有了");
            return null;
        } else {
            this.index--;
        }
        if (this.index < this.words.size()) {
            currentWord = this.words.get(this.index);
        }
        if (currentWord == null) {
            return null;
        }
        this.showWord();
        return currentWord;
    }

    /**
     * Tries <bookDir>/picture/<picName>.png, then .jpg: with bookDir "/b" and name "cat",
     * "/b/picture/cat.png" wins when both exist. Returns "" when neither exists.
     */
    private String findPicturePath(String picName) {
        String picPath = bookDir + File.separator + "picture" + File.separator
                + picName + ".png";
        if (new File(picPath).exists()) {
            return picPath;
        }
        picPath = bookDir + File.separator + "picture" + File.separator
                + picName + ".jpg";
        if (new File(picPath).exists()) {
            return picPath;
        }
        Logger.debug(TAG, "未找到单词的图片文件");
        return "";
    }

    private void showWord() {
        if (this.currentWord == null)
            return;
        // Recycling before the decode keeps at most one word picture in memory.
        if (bitmap != null) {
            bitmap.recycle();
        }
        // The picture file is named after the word's English text.
        bitmap = BitmapUtils.decodeFile(this.findPicturePath(this.currentWord
                .getEnglish()), 0);
        if (this.wordImage != null) {
            this.wordImage.setImageBitmap(bitmap);
        }

        this.englishText.setText(this.currentWord.getEnglish());
        this.pinyinText.setText(this.currentWord.getPinyin());
        this.chineseText.setText(this.currentWord.getChinese());

        // The sentence adapter is replaced only when the word has at least one sentence;
        // getSentences must not return null here.
        if (this.currentWord.getSentences().size() > 0) {
            SentenceAdapter adapter = new SentenceAdapter(activity, this.currentWord.getSentences());
            this.sentenceList.setAdapter(adapter);
        }
    }

    /**
     * After this, getCurrent, getFirst, getNext and move return null until setWords is called
     * again.
     */
    public void release() {
        if (bitmap != null) {
            bitmap.recycle();
        }
        currentWord = null;
        if (this.words != null)
            words.clear();
        words = null;
        activity = null;
        handler = null;
    }

}
