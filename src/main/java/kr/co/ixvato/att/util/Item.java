package kr.co.ixvato.att.util;

import android.graphics.Bitmap;

/**
 * One entry of the icon grids and of the lesson spinner: picture, title, code (membNo or
 * lessonCode) and the student's lesson.
 */
public class Item {
	private Bitmap image;
	private String title;
	private String code;
	private String lessonCode;

	public Item(Bitmap image, String title, String code, String lessonCode) {
		this.image = image;
		this.title = title;
		this.code = code;
		this.lessonCode = lessonCode;
	}

	public Bitmap getImage() {
		return image;
	}

	public String getTitle() {
		return title;
	}

	public String getCode() {
		return code;
	}

	public String getLessonCode() {
		return lessonCode;
	}
}
