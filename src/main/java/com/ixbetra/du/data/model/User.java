/*
 * Serializable profile record for one user, covering identity, body, lifestyle, location and
 * partner-preference fields. Most fields are public and read directly. name, nickname, desc and
 * hobby also have getters that pass the stored value through MiscUtils.decodeUrl, so a field and
 * its getter can return different text. toString prints the raw name and nickname fields.
 */
package com.ixbetra.du.data.model;

import com.google.gson.annotations.SerializedName;
import com.ixbetra.du.pinyin.MiscUtils;

import java.io.Serializable;

public class User implements Serializable {

    /**
     * A fixed serialVersionUID keeps User objects serialized earlier readable after compatible
     * changes to the class; changing this value makes those objects fail to deserialize.
     */
    private static final long serialVersionUID = -2355846117219067601L;

    public String iconurl;
    public String nickname;
    public String name;
    public int userid;

    public int height;//身高
    public int weight;  //体重
    public String blood; //血型
    public String star;     //星座
    public int smoke;//吸烟
    public int drink;//喝酒
    public int education; //教育水平

    public int age;
    public int sex;

    /**
     * SerializedName ties the JSON key hometown_province to this camel-case field in both
     * directions when Gson reads or writes it, and the same holds for hometown_city below.
     */
    @SerializedName("hometown_province")
    public String hometownProvince;  //籍贯-省
    @SerializedName("hometown_city")
    public String hometownCity;    //籍贯-市

    public String desc;
    public String job;
    public String email;
    public String city;
    public String province;
    public String hobby; //兴趣爱好

    public String nation;

    public int income; //收入
    public double[] loc;

    public String imgurl;
    public String area;
    public String loginTime;//登录时间
    public String variationTime;

    public int haschild;//是否有小孩
    public int hasCar;//有无购车
    public int hasHouse;//有无购房

    public String birthday;//出生日期

    public int marriageStatus;//婚姻状况

    public String otherAge;//对对方的年龄要求
    public String otherCity;//对对方城市地区要求
    public String otherFamily;//对另一半的家庭环境要求

    public String phone;
    public int hasChildNew;
    public String getName(){
        return MiscUtils.decodeUrl(name);
    }

    public String getNickname(){
        return  MiscUtils.decodeUrl(nickname);
    }

    public String getDesc(){
        return  MiscUtils.decodeUrl(desc);
    }

    public String getHobby(){
        return MiscUtils.decodeUrl(hobby);
    }

    public boolean isOnline;

    @Override
    public String toString() {
        return "[userid=" + userid + " nickname=" + nickname + " name=" + name
                + " sex=" + sex + "]";
    }

}
