package com.e24X7.enjoy24x7;

/**
 * One row of the toppers list: rank, average rating, author id and name.
 */
public class TopperObject {

	private int _id;
	private float total_ratings;
	private String author;
	private String name;

	public TopperObject(int _id, float total_ratings, String author, String name) {
		this._id = _id;
		this.total_ratings = total_ratings;
		this.author = author;
		this.name = name;
	}

	public int get_id() {
		return _id;
	}

	public float getTotal_ratings() {
		return total_ratings;
	}

	public String getAuthor() {
		return author;
	}

	public String getName() {
		return name;
	}
}
