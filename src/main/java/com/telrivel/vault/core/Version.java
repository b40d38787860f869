/*
 * Splits a dotted string of three integers, such as "1.2.3", into year, month and micro at
 * construction.
 */
package com.telrivel.vault.core;

public class Version {

    private String raw;
    private int year;
    private int month;
    private int micro;

    public Version(String raw_ver) {
        this.raw = raw_ver;
        parse();
    }

    public void parse(){
        String[] ver_array = raw.split("\\.", 3);
        this.year  = Integer.parseInt(ver_array[0]);
        this.month = Integer.parseInt(ver_array[1]); 
        this.micro = Integer.parseInt(ver_array[2]);
    }

    public int getYear()  { return this.year;  }
    public int getMonth() { return this.month; }
    public int getMicro() { return this.micro; }

}
