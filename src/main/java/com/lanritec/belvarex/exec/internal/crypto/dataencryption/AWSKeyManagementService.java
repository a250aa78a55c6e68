/*
 * Wraps AWS KMS for data encryption: encrypt and decrypt take a ByteBuffer plus AWS key metadata,
 * build a KMS client for that key, and return the service's ciphertext or plaintext blob. To build
 * a client, the code reads the region from the master key ARN and turns the metadata's access key
 * and secret into static credentials. It then takes that region's builder from a shared cache, so
 * each region's builder is made once. Every encrypt or decrypt call builds a new client; only the
 * builders are kept, in the static map.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.kms.AWSKMS;
import com.amazonaws.services.kms.AWSKMSClientBuilder;
import com.amazonaws.services.kms.model.DecryptRequest;
import com.amazonaws.services.kms.model.EncryptRequest;
import com.amazonaws.services.kms.model.EncryptResult;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AWSKeyManagementService implements KeyManagementService {
   public static final String COPYRIGHT = "Copyright (c) 2017  Example Corp.";
   public static final String VERSION;
   private static final LogHelper oLog;
   // Client builders cached per region name
   private static final Map<String,AWSKMSClientBuilder> awsKMSClientMap;

   public KMSConstants.KMSType getKMSType() {
      return KMSConstants.KMSType.AWS;
   }

   public ByteBuffer encrypt(ByteBuffer plainText, KMSKeyMetadata kmsKeyMetaData) {
      // The cast requires AWSKMSKeyMetadata, so any other metadata fails here with
      // ClassCastException before getKMSClient's type check can run.
      AWSKMSKeyMetadata awsKMSKeyMetaData = (AWSKMSKeyMetadata)kmsKeyMetaData;
      AWSKMS kmsClient = getKMSClient(awsKMSKeyMetaData);
      EncryptRequest encryptRequest = (new EncryptRequest()).withKeyId(awsKMSKeyMetaData.getMasterKeyId()).withPlaintext(plainText);
      EncryptResult encryptResult = kmsClient.encrypt(encryptRequest);
      return encryptResult.getCiphertextBlob();
   }

   public ByteBuffer decrypt(ByteBuffer encryptedText, KMSKeyMetadata kmsKeyMetaData) {
      AWSKMSKeyMetadata awsKMSKeyMetaData = (AWSKMSKeyMetadata)kmsKeyMetaData;
      AWSKMS kmsClient = getKMSClient(awsKMSKeyMetaData);
      // Only the ciphertext blob is sent and no key id is set, so the service finds the key from
      // the blob itself.
      DecryptRequest decryptRequest = (new DecryptRequest()).withCiphertextBlob(encryptedText);
      ByteBuffer result = kmsClient.decrypt(decryptRequest).getPlaintext();
      return result;
   }

   private static AWSCredentials getAWSCredentials(AWSKMSCredential kmsCredentials) {
      String accessKeyID = kmsCredentials.getAccessKeyId();
      String secretAccessKey = kmsCredentials.getSecretKey();
      return new BasicAWSCredentials(accessKeyID, secretAccessKey);
   }

   // The key id is an ARN of six colon-separated parts; the fourth is the region
   public static Regions getAWSRegion(String primaryMasterKeyID) {
      // Example: "arn:aws:kms:us-east-1:123456789012:key/k1" splits into six tokens and tokens[3]
      // is "us-east-1". A bare key id gives one token and is rejected, and an unknown region name
      // makes Regions.fromName throw IllegalArgumentException.
      String[] tokens = primaryMasterKeyID.split(":");
      if (tokens.length != 6) {
         throw new PRRuntimeException("Invalid customer master key provided");
      } else {
         return Regions.fromName(tokens[3]);
      }
   }

   public static AWSKMS getKMSClient(String accessKeyID, String secretAccessKey, Regions region) {
      // Used when the credentials and region come in directly rather than from key metadata; it
      // shares the region builder cache with the other overload.
      AWSCredentials awsCredentials = new BasicAWSCredentials(accessKeyID, secretAccessKey);
      AWSKMSClientBuilder kmsClientBuilder = getKMSClientBuilderFromRegionMap(region);
      return kmsClientBuilder.withCredentials(new AWSStaticCredentialsProvider(awsCredentials)).build();
   }

   public static AWSKMS getKMSClient(KMSKeyMetadata kmsKeyMetaData) {
      // The type string is compared case-insensitively, so "aws" also passes; any other type is
      // rejected before the casts below.
      if (!kmsKeyMetaData.getKeyMetadataType().equalsIgnoreCase(KMSConstants.KMSType.AWS.toString())) {
         throw new PRRuntimeException("input is not AWSKMSKeyMetadata");
      } else {
         Regions region = getAWSRegion(((AWSKMSKeyMetadata)kmsKeyMetaData).getMasterKeyId());
         AWSCredentials awsCredentials = getAWSCredentials((AWSKMSCredential)kmsKeyMetaData.getKMSCredentials());
         AWSKMSClientBuilder kmsClientBuilder = getKMSClientBuilderFromRegionMap(region);
         return kmsClientBuilder.withCredentials(new AWSStaticCredentialsProvider(awsCredentials)).build();
      }
   }

   private static AWSKMSClientBuilder getKMSClientBuilderFromRegionMap(Regions region) {
      String regionName = region.getName();
      AWSKMSClientBuilder kmsClientBuilder;
      if (awsKMSClientMap.containsKey(regionName)) {
         kmsClientBuilder = awsKMSClientMap.get(regionName);
      } else {
         // The cached builder carries only the region; the callers add credentials just before
         // build.
         kmsClientBuilder = AWSKMSClientBuilder.standard().withRegion(region);
         awsKMSClientMap.put(regionName, kmsClientBuilder);
         oLog.debug("Created AWSKMSClientBuilder for '" + regionName + "' region");
      }

      return kmsClientBuilder;
   }

   static {
      // The map is created during class initialization, so it exists before any getKMSClient call
      // can reach getKMSClientBuilderFromRegionMap.
      VERSION = ModuleVersion.register("$Id: AWSKeyManagementService.java 0 2019-10-10 14:58:59Z - $");
      oLog = new LogHelper(AWSKeyManagementService.class);
      awsKMSClientMap = new ConcurrentHashMap();
   }
}
