/*
 * Holds a file size as a double and maps it to and from JSON as text such as "12.35 MB". The
 * numeric constructor divides its input by 1000 and rounds to two decimals. The String constructor
 * and the size setter parse the leading number from text and ignore the unit. sizeToString appends
 * " MB" for serialization, and equality compares the stored double exactly.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.JsonValue;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Locale;
import java.util.Objects;
import java.util.Scanner;

/**
 * Plain Old Java Object for a file size, serialized to JSON as "&lt;size&gt; MB".
 */
public class FileSizePOJO{
    @JsonIgnore private static final String COPYRIGHT =  "Copyright (c) 2019  Example Corp.";
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private double size;

    public FileSizePOJO(){

    }

    public FileSizePOJO(double fileSize) {
        this.size = fileSizeConversion(fileSize);
    }

    @JsonCreator
    public FileSizePOJO(String fileSize) {
        // nextDouble reads only the first token, so "12.35 MB" gives 12.35. Locale.ROOT makes '.'
        // the decimal separator. Empty or non-numeric text throws a Scanner exception.
        Scanner sc = new Scanner(fileSize).useLocale(Locale.ROOT);
        this.size = sc.nextDouble();
        sc.close();
    }

    @JsonIgnore
    public double getSize() {
        return size;
    }

    @JsonIgnore
    public void setSize(double size) {
        this.size = size;
    }
    /**
     * Lets Jackson fill size from a text value in the same format the String constructor accepts.
     */
    @JsonSetter("size")
    public void setFileSize(String fileSize){
        Scanner sc = new Scanner(fileSize).useLocale(Locale.ROOT);
        this.size = sc.nextDouble();
        sc.close();
    }

    // Divides by 1000 and rounds to two decimal places
    private double fileSizeConversion(double bytes){
        // The cast makes the division by 100 floating-point instead of long division. Example:
        // 12345678 becomes 12345.678, then 1234567.8, rounded to 1234568, then 12345.68.
        return (double) Math.round((bytes/1000)*100)/100 ;
    }



    @JsonValue
    public String sizeToString(){
        return size+" MB";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof FileSizePOJO)) {
            return false;
        }
        FileSizePOJO filesize = (FileSizePOJO) o;
        // Compares exactly with no tolerance, so 1.0 and 1.001 (reachable through setSize) are
        // unequal.
        return filesize.getSize() == this.getSize();
    }

    @Override
    public int hashCode() {

        return Objects.hash(size);
    }
}
