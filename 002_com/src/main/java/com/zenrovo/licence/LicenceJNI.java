/*
 * Declares a single native method that returns the machine code string.
 */
package com.zenrovo.licence;

public class LicenceJNI {

	public native String getMachineCode(); //获取机器码
}
