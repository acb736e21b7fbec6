package com.brimera.MicroClassPhone.user;

import com.brimera.MicroClassPhone.main.ui.WebViewActivity;

/**
 * 帮助中心: the help pages, shown by the web page screen with the extras "title" and "url".
 */
public class HelpCenterActivity extends WebViewActivity {
}
