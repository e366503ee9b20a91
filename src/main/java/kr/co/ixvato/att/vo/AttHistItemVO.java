/*
 * Mutable holder for one attendance-history row: member number and name, lesson code and name,
 * grade, log date and time, and the attIoType and attIoTypeVw values. Every field has a plain
 * getter and setter with no checks or conversion, so String fields stay null and idx stays 0 until
 * set.
 */
package kr.co.ixvato.att.vo;

public class AttHistItemVO {
	private int idx;
	private String membNo;
	private String no;
	private String lessonCode;
	private String lessonName;
	private String grade;	
	/**
	 * Date and time are kept as strings exactly as set; nothing here parses or checks their
	 * format.
	 */
	private String logHm;
	private String logDate;
	private String attIoType;
	private String attIoTypeVw;
	private String membName;
	
	public String getAttIoType() {
		return attIoType;
	}
	public String getAttIoTypeVw() {
		return attIoTypeVw;
	}
	public String getGrade() {
		return grade;
	}
	public int getIdx() {
		return idx;
	}
	public String getLessonCode() {
		return lessonCode;
	}
	public String getLessonName() {
		return lessonName;
	}
	public String getLogDate() {
		return logDate;
	}
	public String getLogHm() {
		return logHm;
	}
	public String getMembName() {
		return membName;
	}
	public String getMembNo() {
		return membNo;
	}
	public String getNo() {
		return no;
	}
	public void setAttIoType(String attIoType) {
		this.attIoType = attIoType;
	}
	public void setAttIoTypeVw(String attIoTypeVw) {
		this.attIoTypeVw = attIoTypeVw;
	}
	public void setGrade(String grade) {
		this.grade = grade;
	}
	public void setIdx(int idx) {
		this.idx = idx;
	}
	public void setLessonCode(String lessonCode) {
		this.lessonCode = lessonCode;
	}
	public void setLessonName(String lessonName) {
		this.lessonName = lessonName;
	}
	
	public void setLogDate(String logDate) {
		this.logDate = logDate;
	}
	public void setLogHm(String logHm) {
		this.logHm = logHm;
	}
	public void setMembName(String membName) {
		this.membName = membName;
	}
	public void setMembNo(String membNo) {
		this.membNo = membNo;
	}
	public void setNo(String no) {
		this.no = no;
	}
	
	
}
