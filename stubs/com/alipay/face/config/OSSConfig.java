package com.alipay.face.config;

/**
 * Stand-in for the verification SDK: where and how the files of a verification are uploaded to
 * the object store.
 */
public class OSSConfig {
    public String OssEndPoint;
    public String BucketName;
    public String FileNamePrefix;
    public String AccessKeyId;
    public String AccessKeySecret;
    public String SecurityToken;
}
