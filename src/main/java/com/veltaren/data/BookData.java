/*
 * Plain serializable holder of one book's fields with no behavior; its chapter list holds
 * AudioBooksTableOfContent items, which are themselves Serializable, so the chapters can be
 * serialized with the book.
 */
package com.veltaren.data;

import java.io.Serializable;
import java.util.List;

public class BookData implements Serializable {
    public int EbookId;
    public String ImageUrl;
    public String ImageAddressSquare;
    public String FileUrl;
    public String FileName;
    public String BookTitle;
    public String AuthorName;
    public String Language;
    public String IsRead;
    public String LastReadPoint;
    public String IsBookSample;
    public String Price;
    public String Status;
    public boolean IsVisible;
    public String Dk;
    public int TotalComments;
    public int TotalPage;
    public List<AudioBooksTableOfContent> audioBooksTableOfContents;
}
