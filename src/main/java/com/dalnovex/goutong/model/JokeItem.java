/*
 * Holds one joke record in public fields with plain accessors. The only logic is in getContent,
 * which tidies line breaks in the stored text before returning it.
 */
package com.dalnovex.goutong.model;

public class JokeItem {

    public String content;
	
    public String create_time;
	
	public String img_url;
	
	public int joke_id;
	
	public String title;
	
	public String user_id;

	public String getContent() {
		// Each non-overlapping "\r\n\r\n" becomes "\r\n" in one pass, so three breaks in a row
		// become two, not one. The result is written back to the field, so repeated calls can
		// shorten it further, and a null content throws NullPointerException.
		content=content.replaceAll("\r\n\r\n", "\r\n");
		// If the text begins with a line break, only that leading "\r\n" is removed, so
		// "\r\na\r\nb" becomes "a\r\nb".
		if(content.startsWith("\r\n")){
			content=content.substring(2);
		}
		return content;
	}

	public String getCreate_time() {
		return create_time;
	}

	public String getImg_url() {
		return img_url;
	}

	public int getJoke_id() {
		return joke_id;
	}

	public String getTitle() {
		return title;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public void setImg_url(String img_url) {
		this.img_url = img_url;
	}

	public void setJoke_id(int joke_id) {
		this.joke_id = joke_id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
	
	

}
