package com.syrerel.datastorage;

import static org.junit.Assert.assertEquals;

import com.syrerel.bean.PhoneInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The number-area lookup over the asset number_area.txt, as ContactsData uses it for each mobile number. */
@RunWith(RobolectricTestRunner.class)
public class LocationDBHelperTest {
    private String city(String number) {
        PhoneInfo phone = new PhoneInfo();
        phone.setNumber(number);
        LocationDBHelper.getInstance(RuntimeEnvironment.getApplication()).findPhoneAreaByNumber(phone);
        return phone.getCallerCity();
    }

    @Test
    public void mobileNumberGetsCityOfItsSevenDigitRange() {
        assertEquals("北京", city("13801990000"));   // last prefix of 1380000-1380199
        assertEquals("上海", city("+86 138-1600-1234")); // first prefix of 1381600-1381899, as dialled
        assertEquals("", city("13802000000"));       // between ranges
        assertEquals("", city("01062345678"));       // not a mobile number
    }
}
