package kr.co.ixvato.att.vo;

/**
 * Mutable holder for one lesson entry: no, seq, lesson name and code, idx, in and out times,
 * attNo, dupYn, and the attKind, ioKind and eventKind values. Every field has a plain getter and
 * setter with no validation, so String fields are null and idx is 0 until a setter runs.
 */
public class AttLessonItemVO {
	
	private String no;
	private String seq;
	private String lessonName;
	private String lessonCode;
	private int idx;
	/**
	 * inTime and outTime are plain strings; no ordering or format is enforced between them.
	 */
	private String inTime;
	private String outTime;
	private String attNo;
	/**
	 * Kept as a raw string; nothing here turns it into a boolean.
	 */
	private String dupYn;
	private String attKind;
	private String ioKind;
	private String eventKind;
	
	public String getAttKind() {
		return attKind;
	}
	public String getAttNo() {
		return attNo;
	}
	public String getDupYn() {
		return dupYn;
	}
	public String getEventKind() {
		return eventKind;
	}
	public int getIdx() {
		return idx;
	}
	public String getInTime() {
		return inTime;
	}
	public String getIoKind() {
		return ioKind;
	}
	public String getLessonCode() {
		return lessonCode;
	}
	public String getLessonName() {
		return lessonName;
	}
	public String getNo() {
		return no;
	}
	public String getOutTime() {
		return outTime;
	}
	public String getSeq() {
		return seq;
	}
	public void setAttKind(String attKind) {
		this.attKind = attKind;
	}
	public void setAttNo(String attNo) {
		this.attNo = attNo;
	}
	public void setDupYn(String dupYn) {
		this.dupYn = dupYn;
	}
	public void setEventKind(String eventKind) {
		this.eventKind = eventKind;
	}
	public void setIdx(int idx) {
		this.idx = idx;
	}
	public void setInTime(String inTime) {
		this.inTime = inTime;
	}
	public void setIoKind(String ioKind) {
		this.ioKind = ioKind;
	}
	public void setLessonCode(String lessonCode) {
		this.lessonCode = lessonCode;
	}
	public void setLessonName(String lessonName) {
		this.lessonName = lessonName;
	}
	public void setNo(String no) {
		this.no = no;
	}
	public void setOutTime(String outTime) {
		this.outTime = outTime;
	}
	public void setSeq(String seq) {
		this.seq = seq;
	}
	
	

}
