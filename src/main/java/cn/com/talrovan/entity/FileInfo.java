/*
 * Holds a downloaded file's bytes, name and MD5 as plain mutable fields. setDatas keeps the array
 * it is given, so later changes to that array show through getDatas.
 */
package cn.com.talrovan.entity;

/**
 * A downloaded file: its bytes, name and MD5.
 */
public class FileInfo {

    private byte[] datas;

    private String md5;

    private String fileName;

    public byte[] getDatas() {
        return datas;
    }

    public void setDatas(byte[] datas) {
        this.datas = datas;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
