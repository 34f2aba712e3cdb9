// Stand-in for Umeng social's share entity (com.umeng.socialize.bean.SocializeEntity), passed back with a share
// result; the app reads nothing from it.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
