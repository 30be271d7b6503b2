package com.jalroto.hx.ui.me;

/**
 * 健康知识详情：与 WebViewAct 一样，传入 "title" 和 "url" 显示网页
 */
public class TipsInfoAct extends WebViewAct {
}
