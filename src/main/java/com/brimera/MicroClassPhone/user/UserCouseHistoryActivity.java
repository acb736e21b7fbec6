/*
 * Fetches the signed-in user's purchase records and shows them in a ListView under a titled header
 * bar. The BaseActivity hooks share the view fields: initListener looks the views up, initData
 * attaches click listeners, and initPresenter sets the title and starts the request. The views
 * must be found before either of the other two hooks touches them. The request runs through
 * HttpClient with this activity's tag, and its callback either fills the list or shows a toast.
 */
package com.brimera.MicroClassPhone.user;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.brimera.MicroClassPhone.user.adapter.PurchaseRecordAdapter;
import com.brimera.MicroClassPhone.user.bean.PurchaseRecord;
import com.brimera.MicroClassPhone.user.request.PurchaseHistoryRequest;
import com.base.BaseActivity;
import com.base.PreferenceHelper;
import com.net.http.HttpCallback;
import com.net.http.HttpClient;
import com.net.http.RequestConfig;
import com.util.NetworkUtils;
import com.view.ToastUtil;

import java.util.List;
import java.util.Random;

import okhttp3.Call;

/**
 * Fuction: 购买记录Activity
 */
public class UserCouseHistoryActivity extends BaseActivity {

    private ImageView leftButton;
    private ImageView rightButton;
    private TextView titleView;

    private ListView listView;


    @Override
    protected void initWindow() {
        setContentView(R.layout.user_couse_history_activity);
    }

    @Override
    protected void initArgs(Bundle bundle) {

    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initPresenter() {
        // titleView is assigned in initListener, so that hook must already have run or this line
        // throws a NullPointerException.
        titleView.setText("购课记录");
        requestHistory();
    }

    @Override
    protected void initListener() {
        // The views are looked up here rather than in initView, so initData and initPresenter
        // depend on this hook running first.
        listView = (ListView) findViewById(R.id.listView);

        titleView = (TextView) findViewById(R.id.head_title);
        leftButton = (ImageView) findViewById(R.id.head_left);
        rightButton = (ImageView)  findViewById(R.id.head_right);


    }

    @Override
    protected void initData() {
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Only the left arrow is handled here. The right button's clicks reach only super.onClick,
        // which runs after this check for every click.
        if(v.getId() == R.id.head_left) {
            onBackPressed();
        }
        super.onClick(v);
    }

    private void showRecords(List<PurchaseRecord> records){
        // A null or empty list returns without setting an adapter, so the list stays blank and no
        // message is shown.
        if(records == null || records.size() <= 0){
            return;
        }
        PurchaseRecordAdapter adapter = new PurchaseRecordAdapter(activity,records);
        listView.setAdapter(adapter);
    }

    private void requestHistory(){
        // With no network the request is skipped silently, and the list stays empty.
        if(!NetworkUtils.isNetworkAvailable(activity)){
            return;
        }
        // Each request passes a new random long, as text, to getAppInfo to build its config.
        RequestConfig config = MyApplication.getAppInfo(String.valueOf(new Random().nextLong()));
        // The uid comes from shared preferences. PurchaseHistoryRequest both builds the HTTP
        // request and later parses its response.
        String uid = PreferenceHelper.getInstance().getString("uid");
        final PurchaseHistoryRequest request = new PurchaseHistoryRequest(config,uid);
        HttpClient.execute(request.build(), tag, new HttpCallback() {
            @Override
            public void onFailure(Call call, Exception exception) {
                // A cancelled call, such as one stopped through its tag, fails without an error
                // toast. Any other failure shows one.
                if (!call.isCanceled()) {
                    ToastUtil.show(activity, R.drawable.tips_error, "获取失败");
                }
            }

            @Override
            public void onSuccess(String response) {
                List<PurchaseRecord> list = request.parse(response);
                // Only a null parse result shows the "no records" warning. A non-null empty list
                // goes to showRecords, which returns silently.
                if(list != null){
                    showRecords(list);
                }else{
                    ToastUtil.show(activity, R.drawable.tips_warning, "没有查到购买记录！");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
