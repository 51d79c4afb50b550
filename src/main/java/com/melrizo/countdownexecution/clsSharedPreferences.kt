/*
 * Wraps one private preferences file with typed read and write helpers, each keyed by a
 * caller-given name. Writes commit synchronously, and every write method returns true whatever the
 * commit result. Doubles are stored as their 64-bit pattern in a long slot, because
 * SharedPreferences has no double type, and fncReadDouble reverses this. A use counter under its
 * own key is read, incremented and written back.
 */
package com.melrizo.countdownexecution

import android.content.Context
import android.content.SharedPreferences

//==================================================================================================
//======================================== SharedPreferences Class =================================
//==================================================================================================
class clsSharedPreferences(val pcntContext: Context) {
    private var cntContext: Context
    private val strPreferences: String = "LA-Preferences"
    private val strUseTime: String = "LA-UseTime"
    private var sprSetting: SharedPreferences

    init
    {
        cntContext = pcntContext
        sprSetting = cntContext.getSharedPreferences(strPreferences, Context.MODE_PRIVATE)
    }

    fun fncWriteBoolean(pstrName : String, pblnValue : Boolean) : Boolean {
        val editor : SharedPreferences.Editor = sprSetting.edit()
        editor.putBoolean(pstrName, pblnValue)
        // commit writes to storage on the calling thread, so the value is saved once the call
        // returns.
        editor.commit()
        return true
    }

    fun fncWriteString(pstrName : String, pstrValue : String) : Boolean {
        val editor : SharedPreferences.Editor = sprSetting.edit()
        editor.putString(pstrName, pstrValue)
        editor.commit()
        return true
    }

    fun fncWriteInt(pstrName : String, pintValue : Int) : Boolean {
        val editor : SharedPreferences.Editor = sprSetting.edit()
        editor.putInt(pstrName, pintValue)
        editor.commit()
        return true
    }

    fun fncWriteDouble(pstrName : String, pdblValue : Double) : Boolean {
        val editor : SharedPreferences.Editor = sprSetting.edit()
        // For example, 1.0 is stored as the long 4607182418800017408, and longBitsToDouble turns
        // it back into exactly 1.0.
        editor.putLong(pstrName, java.lang.Double.doubleToRawLongBits(pdblValue))
        editor.commit()
        return true
    }

    fun fncReadBoolean(pstrName : String, pblnDefaultValue : Boolean) : Boolean {
        return sprSetting.getBoolean(pstrName, pblnDefaultValue)
    }

    fun fncReadString(pstrName : String, pstrDefaultValue : String) : String {
        // When the key is missing, the non-null default is returned. If the key holds a value of
        // another type, getString throws ClassCastException.
        return sprSetting.getString(pstrName, pstrDefaultValue)!!
    }

    fun fncReadInt(pstrName : String, pintDefaultValue : Int) : Int {
        return sprSetting.getInt(pstrName, pintDefaultValue)
    }

    fun fncReadDouble(pstrName : String, pdblDefaultValue : Double) : Double {
        // The default is turned into bits as well, so a missing key gives back the caller's
        // default unchanged.
        return java.lang.Double.longBitsToDouble(sprSetting.getLong(pstrName, java.lang.Double.doubleToLongBits(pdblDefaultValue)))
    }

    fun fncAumentUseTime() : Int {
        // On the first call the missing key reads as 0, so 1 is stored and returned, and the next
        // call returns 2.
        val intTimes : Int = fncReadInt(strUseTime, 0) + 1
        fncWriteInt(strUseTime, intTimes)
        return intTimes
    }
}
