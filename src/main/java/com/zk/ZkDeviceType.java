/*
 * Holds two short device-type codes, "mb" for mobile and "pc" for PC.
 */
package com.zk;

public  class ZkDeviceType {
	
	public static final String Mobile = "mb";
	public static final String PC = "pc";

}
