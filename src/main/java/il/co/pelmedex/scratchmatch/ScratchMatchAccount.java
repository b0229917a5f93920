/*
 * Holds one signed-in user's account row: server ID, name, uid, email, picture, and the integer
 * flags publish, sounds, savephotos and ratecount. ScratchMatchDBSource copies these fields into
 * and out of the account table, and sign-in builds one from the server's register reply before
 * storing it. The class only stores values, and its setters accept any value, nulls included.
 */
package il.co.pelmedex.scratchmatch;

public class ScratchMatchAccount {
	private int ID;
	private String name;
	private String uid;
	private String email;
	private String picture;
	private int publish;
	private int sounds;
	private int savephotos;
	private int ratecount;
	
	public ScratchMatchAccount () {
		this.setID(0);
		this.setName("");
		this.setUid("");
		this.setEmail("");
		this.setPicture("");
		this.setPublish(0);
		this.setSounds(0);
		this.setSavephotos(0);
		this.setRatecount(0);
	}
	/**
	 * Sign-in uses this constructor with the server's ID, name, uid and email. Unlike the empty
	 * constructor it sets sounds to 1, so a newly registered account starts with sounds on, which
	 * ScratchMatchDescribe checks before playing its flip sound.
	 */
	public ScratchMatchAccount (int ID, String name, String uid, String email) {
		this.setID(ID);
		this.setName(name);
		this.setUid(uid);
		this.setEmail(email);
		this.setPicture("");
		this.setPublish(0);
		this.setSounds(1);
		this.setSavephotos(0);
		this.setRatecount(0);
	}
	public ScratchMatchAccount (int ID, String name, String uid, String email, String picture, int publish, int sounds, int savephotos, int ratecount) {
		this.setID(ID);
		this.setName(name);
		this.setUid(uid);
		this.setEmail(email);
		this.setPicture(picture);
		this.setPublish(publish);
		this.setSounds(sounds);
		this.setSavephotos(savephotos);
		this.setRatecount(ratecount);
	}
	public int getID() {
		return ID;
	}
	public void setID(int iD) {
		ID = iD;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPicture() {
		return picture;
	}
	public void setPicture(String picture) {
		this.picture = picture;
	}
	public int getPublish() {
		return publish;
	}
	public void setPublish(int publish) {
		this.publish = publish;
	}
	public int getSounds() {
		return sounds;
	}
	public void setSounds(int sounds) {
		this.sounds = sounds;
	}
	public int getSavephotos() {
		return savephotos;
	}
	public void setSavephotos(int savephotos) {
		this.savephotos = savephotos;
	}
	public int getRatecount() {
		return ratecount;
	}
	public void setRatecount(int ratecount) {
		this.ratecount = ratecount;
	}
}
