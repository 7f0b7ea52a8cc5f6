/*
 * Holds one game's settings as a plain mutable bean: type, description, virtual user count, red
 * packet count and money ranges, send frequency range, a stop flag, a password and the merchant it
 * belongs to. Each field has only a hand-written getter and setter, and setters accept any value,
 * so nothing checks that a min stays at or below its max. The merchant link is stored as given;
 * nothing here copies it.
 */
package com.fy.test.tools.qg.model;

public class GameConfig {
	
	private int id;
	
	private GameType gameType;
	
	private String description;
	
	private int vuserNums;
	
	private int redPackageMin;
	
	private int redPackageMax;
	
	private int pkgMoneyMin;
	
	private int pkgMoneyMax;
	
	/** 前端发单的频率，每隔几秒钟发一个包 **/
	private int sendFrequencyMin;
	/**
	 * Upper end of the send frequency range paired with sendFrequencyMin above; the pair is stored
	 * separately and never compared.
	 */
	private int sendFrequencyMax;
	
	/**
	 * Starts false on every new instance and changes only through setGameStop.
	 */
	private boolean gameStop = false;
	
	private String passwd;
	
	private MerchantConfig merchantConfig;

	public int getSendFrequencyMin() {
		return sendFrequencyMin;
	}

	public void setSendFrequencyMin(int sendFrequencyMin) {
		this.sendFrequencyMin = sendFrequencyMin;
	}

	public int getSendFrequencyMax() {
		return sendFrequencyMax;
	}

	public void setSendFrequencyMax(int sendFrequencyMax) {
		this.sendFrequencyMax = sendFrequencyMax;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public GameType getGameType() {
		return gameType;
	}

	public void setGameType(GameType gameType) {
		this.gameType = gameType;
	}

	public int getVuserNums() {
		return vuserNums;
	}

	public void setVuserNums(int vuserNums) {
		this.vuserNums = vuserNums;
	}

	public int getRedPackageMin() {
		return redPackageMin;
	}

	public void setRedPackageMin(int redPackageMin) {
		this.redPackageMin = redPackageMin;
	}

	public int getRedPackageMax() {
		return redPackageMax;
	}

	public void setRedPackageMax(int redPackageMax) {
		this.redPackageMax = redPackageMax;
	}

	public int getPkgMoneyMin() {
		return pkgMoneyMin;
	}

	public void setPkgMoneyMin(int pkgMoneyMin) {
		this.pkgMoneyMin = pkgMoneyMin;
	}

	public int getPkgMoneyMax() {
		return pkgMoneyMax;
	}

	public void setPkgMoneyMax(int pkgMoneyMax) {
		this.pkgMoneyMax = pkgMoneyMax;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public MerchantConfig getMerchantConfig() {
		return merchantConfig;
	}

	public void setMerchantConfig(MerchantConfig merchantConfig) {
		this.merchantConfig = merchantConfig;
	}

	@Override
	public String toString() {
		// Puts each of id through pkgMoneyMax on its own line; passwd, the send frequencies,
		// gameStop and merchantConfig are not part of the output.
		return "GameConfig [id=" + id + "\n gameType=" + gameType + "\n description=" + description + "\n vuserNums="
				+ vuserNums + "\n redPackageMin=" + redPackageMin + "\n redPackageMax=" + redPackageMax
				+ "\n pkgMoneyMin=" + pkgMoneyMin + "\n pkgMoneyMax=" + pkgMoneyMax + "]";
	}
	
	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public boolean isGameStop() {
		return gameStop;
	}

	public void setGameStop(boolean gameStop) {
		this.gameStop = gameStop;
	}

}
