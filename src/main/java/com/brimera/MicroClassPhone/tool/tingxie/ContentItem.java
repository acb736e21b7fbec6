/*
 * Holds one catalogue entry's title and the page text shown beside it.
 */
package com.brimera.MicroClassPhone.tool.tingxie;

/**
 * 目录内容
 */
public class ContentItem {
    public String title;
    public String page;
}
