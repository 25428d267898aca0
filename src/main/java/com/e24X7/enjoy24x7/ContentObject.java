/*
 * Holds one content item, its text, id, rating totals, tag, author and upload time. It is passed
 * between the loader, the database cache and the list adapter.
 */
package com.e24X7.enjoy24x7;

public class ContentObject {


	private String content_body;
	private int content_id;
	private float ratings;
	private int raters;
	private float pre_rating;
	private String tag;
	private String author;
	/**
	 * Milliseconds since the epoch after the loader's time shift; the adapter subtracts it from
	 * the current time to label the row.
	 */
	long upload_time;



	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	/**
	 * Argument order matters: both the network parser and load_fromDb pass values in exactly this
	 * order.
	 */
	public ContentObject(String content_body, int content_id, float ratings, int raters, float pre_rating, String tag,
                         long upload_time, String author) {
		this.content_body = content_body;
		this.content_id = content_id;
		this.ratings = ratings;
		this.raters = raters;
		this.pre_rating = pre_rating;
		this.tag = tag;
		this.upload_time = upload_time;
		this.author = author;

	}


	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public long getUpload_time() {
		return upload_time;
	}

	public void setUpload_time(long upload_time) {
		this.upload_time = upload_time;
	}

	public String getContent_body() {
		return content_body;
	}

	public void setContent_body(String content_body) {
		this.content_body = content_body;
	}

	/**
	 * Sum of all ratings; the adapter divides it by getRaters to get the star value.
	 */
	public float getRatings() {
		return ratings;
	}

	public void setRatings(float ratings) {
		this.ratings = ratings;
	}

	public int getRaters() {
		return raters;
	}

	public void setRaters(int raters) {
		this.raters = raters;
	}



	public int getContent_id()
	{
		return content_id;
	}
	public void setContent_id(int content_id)
	{
		this.content_id=content_id;
	}

	public float getPre_rating() {
		return pre_rating;
	}

	public void setPre_rating(float pre_rating) {
		this.pre_rating = pre_rating;
	}

}
