package com.gs.stickitpaid;

/**
 * A label (folder) that notes can be filed under. Gson writes and reads it as folder.json in every
 * backup, so the field names are that file's keys.
 */
public class Label {

	public Integer id;
	public String name;
	public int notecount;

	public Label(int id, String name) {
		this.id = id;
		this.name = name;
	}
}
