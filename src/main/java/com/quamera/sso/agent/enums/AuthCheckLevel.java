/*
 * Four check levels, each printed by toString as its digit string, from "1" for Basic to "4" for
 * Extreme.
 */
package com.quamera.sso.agent.enums;

public enum AuthCheckLevel {
	/**
	* 1. Basic
	*/		
	Basic("1"), 
	/**
	* 2. Medium
	*/		
	Medium("2"), 
	/**
	* 3. High
	*/	
	High("3"),
	/**
	* 4.Extreme
	*/		
	Extreme("4");
	
	private final String authCheckLevel;
	AuthCheckLevel(String checkLevel){
		this.authCheckLevel = checkLevel;
	}
	public String toString(){
		return authCheckLevel;
	}
}
