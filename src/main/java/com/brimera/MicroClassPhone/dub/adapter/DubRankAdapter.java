/*
 * Fills a ranking list of DubRecord entries with a rank marker, a score, a nickname and a round
 * portrait. The score is the record's value times 20 with two decimals, followed by "分". The
 * nickname falls back from the record's own name to a lookup by user id, and then to "未登录" (not
 * logged in). Each portrait starts as the bundled avatar and is replaced by a round copy of the
 * image ImageLoader fetches for the user id.
 */
package com.brimera.MicroClassPhone.dub.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.dub.model.DubRecord;
import com.brimera.MicroClassPhone.main.ApiPaths;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.util.BitmapUtils;
import com.util.StringUtils;
import com.util.UserUtils;

import java.text.DecimalFormat;
import java.util.List;

public class DubRankAdapter extends BaseAdapter {

    /**
     * A null list counts as empty in getCount and makes getItemAt return null.
     */
    private List<DubRecord> items;
    private LayoutInflater inflater;

    public DubRankAdapter(Context context, List<DubRecord> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public Object getItem(int i) {
        return getItemAt(i);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public DubRecord getItemAt(int i) {
        return items != null ? items.get(i) : null;
    }

    public View getView(final int i, View view, ViewGroup viewGroup) {
        RankHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.dub_rank_item, null);
            holder = new RankHolder();
            holder.rankText = (TextView) view.findViewById(R.id.rankTextView);
            holder.prizeIcon = (ImageView) view.findViewById(R.id.prizeIconImage);
            holder.scoreText = (TextView) view.findViewById(R.id.scoreTextView);
            holder.nickNameText = (TextView) view.findViewById(R.id.nickNameText);
            holder.portraitImage = (ImageView) view.findViewById(R.id.portraitImageView);
            view.setTag(holder);
        } else
            holder = (RankHolder) view.getTag();

        if (items != null) {
            DubRecord record = items.get(i);
            if (record != null) {
                DecimalFormat decimalFormat = new DecimalFormat(".00");
                // A score of 4.5 gives "90.00", shown as "90.00分".
                String score = decimalFormat.format(record.score * 20);
                holder.scoreText.setText(score + "分");
                // The fallback tests for empty, not only null: an empty nickName with a non-empty
                // userId shows UserUtils.getNickName(userId), and no userId at all shows "未登录".
                if (StringUtils.isEmpty(record.nickName)) {
                    if (StringUtils.isNotEmpty(record.userId))
                        holder.nickNameText.setText(UserUtils.getNickName(record.userId));
                    else
                        holder.nickNameText.setText("未登录");
                } else
                    holder.nickNameText.setText(record.nickName);

                // Row 0 is labelled "我". Rows 1–3 get gold, silver and copper icons by position
                // and ignore record.position. Later rows show record.position + 1, so the server's
                // fourth record (position 3) shows "4".
                // Each branch sets both visibilities because rows are recycled.
                if (i == 0) {
                    holder.prizeIcon.setVisibility(View.GONE);
                    holder.rankText.setVisibility(View.VISIBLE);
                    holder.rankText.setText(String.valueOf("我"));
                } else if (i == 1) {
                    holder.prizeIcon.setVisibility(View.VISIBLE);
                    holder.rankText.setVisibility(View.GONE);
                    holder.prizeIcon.setImageResource(R.drawable.dubbing_icon_gold);
                } else if (i == 2) {
                    holder.prizeIcon.setVisibility(View.VISIBLE);
                    holder.rankText.setVisibility(View.GONE);
                    holder.prizeIcon.setImageResource(R.drawable.dubbing_icon_silver);
                } else if (i == 3) {
                    holder.prizeIcon.setVisibility(View.VISIBLE);
                    holder.rankText.setVisibility(View.GONE);
                    holder.prizeIcon.setImageResource(R.drawable.dubbing_icon_copper);
                } else {
                    holder.prizeIcon.setVisibility(View.GONE);
                    holder.rankText.setVisibility(View.VISIBLE);
                    holder.rankText.setText(String.valueOf(record.position + 1));
                }

                // The placeholder is set before each load, so a recycled row does not show the
                // previous user's face while the new one arrives.
                holder.portraitImage.setImageResource(R.drawable.avatar_small);
                // The portrait URL is the configured dubbing image host plus "/face/<userId>.png",
                // so user id u1 gives "<host>/face/u1.png".
                String uri = ApiPaths.getHost("img_dubbing_url") + "/face/" + record.userId + ".png";
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                // The options are rebuilt on every bind: RGB_565 stores two bytes per pixel,
                // loaded images are kept in the memory cache, and EXACTLY scales the image to the
                // target view's size.
                builder.bitmapConfig(Bitmap.Config.RGB_565);
                builder.cacheInMemory();
                builder.imageScaleType(ImageScaleType.EXACTLY);
                DisplayImageOptions options = builder.build();
                // The holder is copied to a final local so the anonymous listener can reach the
                // portrait view.
                final RankHolder rankHolder = holder;
                ImageLoader.getInstance().displayImage(uri, holder.portraitImage, options, new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                        // On success the displayed bitmap is replaced by a rounded copy made by
                        // BitmapUtils.toRoundBitmap.
                        rankHolder.portraitImage.setImageBitmap(BitmapUtils.toRoundBitmap(loadedImage));
                    }

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }
                });
            }
        }
        return view;
    }

    private static class RankHolder {
        private TextView rankText;
        private ImageView prizeIcon;
        private TextView scoreText;
        private TextView nickNameText;
        private ImageView portraitImage;
    }
}
