// Stand-in for the app's backend: the records it keeps, shaped as the app's JSON models
// (data/model/User, Dynamic, Reply, OfflineMessage) so Gson writes them field for field.
// Strings start as "" so a reply never carries null; transient fields stay on the server.
// nickname, name, desc, hobby and content hold the once-URL-encoded text the app's getters decode.
package backend;

import com.obdario.msg.nio.mutual.Message;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;

final class Models {

    private Models() {
    }

    static final class User {
        String iconurl = "", nickname = "", name = "";
        int userid;
        int height, weight;
        String blood = "", star = "";
        int smoke, drink, education, age, sex;
        String hometown_province = "", hometown_city = "";
        String desc = "", job = "", email = "", city = "", province = "", hobby = "", nation = "";
        int income;
        double[] loc;
        String imgurl = "", area = "", loginTime = "", variationTime = "";
        int haschild, hasCar, hasHouse;
        String birthday = "";
        int marriageStatus;
        String otherAge = "", otherCity = "", otherFamily = "", phone = "";
        int hasChildNew;
        boolean isOnline;

        transient String password = "";
        transient double lat, lon;
        transient boolean located;

        /** Sets one user_update_detail field; false for a key that is not a profile field. */
        boolean set(String key, String v) {
            switch (key) {
                case "desci": desc = v; return true;
                case "hobby": hobby = v; return true;
                case "province": province = v; return true;
                case "city": city = v; return true;
                case "hometown_province": hometown_province = v; return true;
                case "hometown_city": hometown_city = v; return true;
                case "nation": nation = v; return true;
                case "job": job = v; return true;
                case "blood": blood = v; return true;
                case "variationTime": variationTime = v; return true;
                case "iconurl": iconurl = v; return true;
                case "otherAge": otherAge = v; return true;
                case "otherCity": otherCity = v; return true;
                case "otherFamily": otherFamily = v; return true;
                case "height": height = Integer.parseInt(v); return true;
                case "weight": weight = Integer.parseInt(v); return true;
                case "education": education = Integer.parseInt(v); return true;
                case "hasHouse": hasHouse = Integer.parseInt(v); return true;
                case "hasCar": hasCar = Integer.parseInt(v); return true;
                case "income": income = Integer.parseInt(v); return true;
                case "smoke": smoke = Integer.parseInt(v); return true;
                case "drink": drink = Integer.parseInt(v); return true;
                default: return false;
            }
        }

        /** Brings the derived age up to date (birthday "yyyy-MM-dd"; 0 when unknown) and returns this. */
        User fresh() {
            try {
                age = Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears();
            } catch (RuntimeException e) {
                age = 0;
            }
            return this;
        }
    }

    /** One nearby search hit: the user and the distance in km. */
    static final class Item {
        final User obj;
        final double dis;

        Item(User obj, double dis) {
            this.obj = obj;
            this.dis = dis;
        }
    }

    /** A dynamic; the author fields are copied from the profile each time it is listed. */
    static final class Feed {
        String feedsId = "";
        int userid;
        String nickname = "", name = "", content = "", imguri = "", iconurl = "", location = "";
        long createtime;
        String phonetype = "";
        int age, marriageStatus, sex;
        List<Reply> replys = new ArrayList<>();

        Feed withAuthor(User u) {
            nickname = u.nickname;
            name = u.name;
            iconurl = u.iconurl;
            age = u.fresh().age;
            marriageStatus = u.marriageStatus;
            sex = u.sex;
            return this;
        }
    }

    static final class Reply {
        String feedsid = "";
        int r_userid;
        String r_nickname = "";
        int s_userid;
        String s_nickname = "", content = "", modifytime = "";
        int isZan;
        String iconurl = "";
    }

    /** A chat message as message_get lists it (the app's OfflineMessage). */
    static final class Msg {
        String type = "0";
        int senderUserid, receiverUserid, sex, age;
        String sender = "", receiver = "", logo = "";
        long timestamp;
        String title = "", file = "", fileType = "", content = "";

        Message toMessage() {
            Message m = new Message();
            m.setType(type);
            m.setSenderUserid(senderUserid);
            m.setReceiverUserid(receiverUserid);
            m.setSex(sex);
            m.setAge(age);
            m.setSender(sender);
            m.setReceiver(receiver);
            m.setLogo(logo);
            m.setTimestamp(timestamp);
            m.setTitle(title);
            m.setFile(file);
            m.setFileType(fileType);
            m.setContent(content);
            return m;
        }
    }
}
