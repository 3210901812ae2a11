/*
 * Holds one discovered game: the host's IP address as text and the name it announced.
 */
package com.MiteRa.SAXBuzzer;

public class Game {
	
	private String adressIP;
	private String name;
	
	public Game(String adressIP, String name) {
		this.adressIP = adressIP;
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public String getAdressIP() {
		return adressIP;
	}

}
