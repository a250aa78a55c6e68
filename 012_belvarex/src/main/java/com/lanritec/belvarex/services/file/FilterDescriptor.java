package com.lanritec.belvarex.services.file;

import com.lanritec.belvarex.storage.fs.resadaptor.RAFile;

/**
 * Holds a directory and a file mask used for filtering.
 */
class FilterDescriptor {

   static public final String COPYRIGHT =
     "Copyright (c) 2003 Example Vendor Ltd.";

   RAFile mDir;
   String mMask;

   FilterDescriptor(RAFile aDir, String aMask) {
      mDir = aDir;
      mMask = aMask;
   }

   RAFile getDir() {
      return mDir;
   }

   String getMask() {
      return mMask;
   }

}
