// Stand-in of the watch platform's server: the paths the app calls, one method per path group.
package server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import server.StandInServer.Fail;
import server.StandInServer.Handler;
import server.StandInServer.Req;
import server.Store.Follow;
import server.Store.Member;
import server.Store.Rec;
import server.Store.Watch;

final class Api {

    private final StandInServer server;
    private final Store store;
    private Map<String, Handler> r;

    Api(StandInServer server) {
        this.server = server;
        this.store = server.store;
    }

    void register(Map<String, Handler> routes) {
        r = routes;
        account();
        monitor();
        contacts();
        holder();
        zones();
        messages();
        chat();
        schedules();
        commands();
        album();
        others();
        watch();
    }

    private void on(String path, Handler h) {
        r.put(path, h);
    }

    // ---- helpers ----

    private static Fail fail(String message) {
        return new Fail("0", message);
    }

    /** The watch named by holderId (or id), which the caller must follow. */
    private Watch watch(Req q) {
        long id = q.l("holderId") != 0 ? q.l("holderId") : q.l("id");
        Watch w = store.watches.get(id);
        if (w == null || !w.follows.containsKey(q.me.id)) {
            throw new Fail("404", "No such watch");
        }
        return w;
    }

    /** The watch named by holderId, which the caller must administer. */
    private Watch admin(Req q) {
        Watch w = watch(q);
        if (!w.follows.get(q.me.id).admin) {
            throw fail("Only the watch's administrator can do this");
        }
        return w;
    }

    private void online(Watch w) {
        if (!w.online) {
            throw new Fail("40406", "The watch is offline");
        }
    }

    /** The watch named by holderId, which the caller must administer and which must be online to take a setting. */
    private Watch setting(Req q) {
        Watch w = admin(q);
        online(w);
        return w;
    }

    private void command(Watch w, String c) {
        online(w);
        w.commands.add(c);
    }

    private static String bool(String v) {
        return String.valueOf("1".equals(v) || "true".equalsIgnoreCase(v));
    }

    private Rec member(Member m, String token) {
        return Rec.of("memberId", m.id, "id", m.id, "accessToken", token, "mobile", m.mobile, "nickName", m.nickName,
                "tel", m.tel, "gender", m.gender, "avatar", m.avatar);
    }

    /** The watch as HolderBean, seen by one follower. */
    private Rec holder(Watch w, Follow f) {
        return Rec.of("holderId", w.id, "id", w.id, "imei", w.imei, "devicetype", w.devicetype,
                "holderName", w.name, "fullAvatar", w.avatar, "sim", w.sim, "monitorId", f.monitorId,
                "isAdmin", f.admin ? 1 : 0, "relation", f.relation, "frequency", w.frequency, "sex", w.gender,
                "height", w.height, "weight", w.weight, "grade", w.grade, "birthday", w.birthday,
                "isMoveRemind", w.moveRemind, "staticOpen", w.staticOpen, "startHours", w.startHours,
                "endHours", w.endHours, "timeZone", w.timeZone, "aduiotype", w.audioTypes,
                "familyGroupId", String.valueOf(w.id), "channelSms", "0",
                "answer", Boolean.TRUE.equals(settings(w).get("answer")) ? 1 : 0);
    }

    private void checkCode(String account, String code) {
        String sent = store.codes.get(account);
        if (sent == null || !sent.equals(code)) {
            throw fail("Wrong verification code");
        }
        store.codes.remove(account);
    }

    /**
     * The code is printed to standard output and kept in store.lastCode instead of being sent to
     * the phone number or mail address; the platform's server delivers it by SMS or mail.
     */
    private String sendCode(String account) {
        String code = store.digits(4);
        store.codes.put(account, code);
        store.lastCode = code;
        System.out.println("[stand-in server] check code for " + account + ": " + code);
        return "";
    }

    /** Adds or updates a record of a watch's list from the request's fields; returns the record. */
    private Rec save(Watch w, String list, String idKey, Req q, String... fields) {
        Rec rec = q.s(idKey).isEmpty() ? null : store.find(w.list(list), idKey, q.s(idKey));
        if (rec == null) {
            if (!q.s(idKey).isEmpty()) {
                throw new Fail("404", "No such " + list);
            }
            rec = Rec.of(idKey, store.nextId());
            w.list(list).add(rec);
        }
        for (String f : fields) {
            String[] wireAndParam = f.split("=");
            String param = wireAndParam[wireAndParam.length - 1];
            if (q.p.containsKey(param)) {
                rec.put(wireAndParam[0], q.s(param));
            }
        }
        return rec;
    }

    private void remove(Watch w, String list, String idKey, String id) {
        if (!w.list(list).removeIf(x -> x.s(idKey).equals(id))) {
            throw new Fail("404", "No such " + list);
        }
    }

    private Rec message(long memberId, Watch w, int type, String text, Member from) {
        long now = System.currentTimeMillis();
        Rec m = Rec.of("messageId", store.nextId(), "holderId", w.id, "imei", w.imei, "type", type, "name", w.name,
                "memberId", from == null ? 0 : from.id, "memberMobile", from == null ? "" : from.mobile,
                "date", Store.time(now), "datatime", Store.time(now), "time", now, "msg", text,
                "ispush", 1, "isRead", 0, "to", memberId);
        store.messages.add(m);
        Map<String, String> push = server.payload(w, type, w.name, text, null);
        push.put("logMessageId", m.s("messageId"));
        store.push(memberId, push);
        return m;
    }

    // ---- oauth2/, member/, common/, server/ ----

    private void account() {
        on("oauth2/accessToken", q -> {
            Member m = store.memberByAccount(q.s("username"));
            if (m == null) {
                throw new Fail("20002", "No such member");
            }
            if (!m.password.equals(q.s("password"))) {
                throw fail("Wrong password");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            store.tokens.put(token, m.id);
            return member(m, token);
        });
        on("member/regist.json", q -> {
            if (store.memberByAccount(q.s("mobile")) != null) {
                throw new Fail("20001", "This account is already registered");
            }
            checkCode(q.s("mobile"), q.s("code"));
            Member m = new Member();
            m.id = store.nextId();
            m.mobile = Store.account(q.s("mobile"));
            m.password = q.s("password");
            m.nickName = q.s("nickName");
            m.tel = q.s("tel");
            store.members.put(m.id, m);
            return Rec.of("memberId", m.id, "mobile", m.mobile, "nickName", m.nickName);
        });
        on("member/get", q -> {
            Member m = store.members.get(q.l("memberId"));
            return member(m == null ? q.me : m, null);
        });
        on("member/update", q -> {
            if (q.p.containsKey("nickName")) {
                q.me.nickName = q.s("nickName");
            }
            if (q.p.containsKey("tel")) {
                q.me.tel = q.s("tel");
            }
            if (q.p.containsKey("gender")) {
                q.me.gender = q.s("gender");
            }
            if (!q.s("fullAvatar").isEmpty()) {
                q.me.avatar = q.s("fullAvatar");
            }
            for (Watch w : store.watches.values()) {
                for (Rec c : w.list("contact")) {
                    if (c.l("memberId") == q.me.id) {
                        c.with("name", q.me.nickName).put("photoUrl", q.me.avatar);
                    }
                }
            }
            return Rec.of("isUploadFile", q.s("fullAvatar").isEmpty() ? 0 : 1, "fileUrl", q.me.avatar);
        });
        on("member/upass.json", q -> {
            Member m = store.memberByAccount(q.s("mobile"));
            if (m == null) {
                throw new Fail("20002", "No such member");
            }
            checkCode(q.s("mobile"), q.s("code"));
            m.password = q.s("newpass");
            return "";
        });
        on("member/genLocationCode.json", q -> {
            String code = store.digits(6);
            store.locationCodes.put(q.me.id, code);
            return code;
        });
        on("member/iosInit.json", q -> "");
        on("member/checkAccountInfo", q -> {
            String account = q.s("account");
            boolean exists = store.memberByAccount(account) != null;
            return Rec.of("isAccountExist", exists);
        });
        on("common/msg.json", q -> sendCode(q.s("mobile")));
        on("common/email.json", q -> sendCode(q.s("email")));
        on("common/checkUpdate", q -> {
            Rec u = store.update;
            if (u == null || u.l("versionCode") <= q.l("currentVersion")) {
                return Rec.of("status", 0, "download", "", "content", "");
            }
            return Rec.of("status", 1, "download", u.get("download"), "content", u.get("content"));
        });
        on("server/get.json", q -> {
            Watch w = store.watchByImei(q.s("imei"));
            if (w == null) {
                throw new Fail("404", "No such watch");
            }
            String[] hostPort = server.host().replaceAll("^http://|/$", "").split(":");
            return Rec.of("ip", hostPort[0], "port", hostPort[1], "channel", "0", "channel_sms", "0",
                    "devicetype", w.devicetype);
        });
        on("fcm/regId", q -> {
            q.me.regId = q.s("regId");
            return "";
        });
        on("qiniu/getUpToken", q -> UUID.randomUUID().toString());
    }

    // ---- monitor/: who follows a watch ----

    private void monitor() {
        on("monitor/is_admin.json", q -> {
            Watch w = store.watchByImei(q.s("imei"));
            if (w == null) {
                throw new Fail("404", "No such watch");
            }
            if (w.admin() == null) {
                throw new Fail("0", "The watch has no administrator");
            }
            return "";
        });
        on("monitor/apply.json", q -> {
            Watch w = store.watchByImei(q.s("imei"));
            if (w == null || w.admin() == null) {
                throw new Fail("404", "No such watch");
            }
            if (w.follows.containsKey(q.me.id)) {
                throw new Fail("30002", "You already follow this watch");
            }
            for (Rec m : store.messages) {
                if (m.l("memberId") == q.me.id && m.l("holderId") == w.id && m.l("type") == 21) {
                    throw new Fail("30002", "Your request is waiting for the administrator");
                }
            }
            message(w.admin().memberId, w, 21, q.me.nickName + " (" + q.me.mobile + ") asks to follow " + w.name, q.me);
            return "";
        });
        Handler accept = q -> {
            Rec m = store.find(store.messages, "messageId", q.s("messageId"));
            Watch w = store.watchByImei(q.s("imei"));
            if (m == null || w == null || m.l("type") != 21) {
                throw new Fail("404", "No such request");
            }
            q.p.put("holderId", String.valueOf(w.id));
            admin(q);
            Member applicant = store.members.get(m.l("memberId"));
            store.follow(w, applicant, false);
            store.messages.remove(m);
            message(applicant.id, w, 22, "You now follow " + w.name, q.me);
            return "";
        };
        on("monitor/accept.json", accept);
        on("monitor/pass.json", accept);
        on("monitor/refuse.json", q -> {
            Rec m = store.find(store.messages, "messageId", q.s("messageId"));
            if (m == null || m.l("type") != 21) {
                throw new Fail("404", "No such request");
            }
            store.messages.remove(m);
            message(m.l("memberId"), store.watches.get(m.l("holderId")), 23, "Your request was refused", q.me);
            return "";
        });
        on("monitor/cancelAttention.json", q -> {
            Watch w = watch(q);
            if (w.follows.get(q.me.id).admin) {
                throw fail("The administrator unbinds the watch instead");
            }
            store.unfollow(w, q.me.id);
            return "";
        });
        on("monitor/admincancelAttention.json", q -> {
            Watch w = admin(q);
            Member m = store.memberByAccount(q.s("mobile"));
            if (m == null || !w.follows.containsKey(m.id) || m.id == q.me.id) {
                throw new Fail("20002", "No such follower");
            }
            store.unfollow(w, m.id);
            message(m.id, w, 19, "You no longer follow " + w.name, q.me);
            return "";
        });
        on("monitor/invitation.json", q -> {
            Watch w = admin(q);
            Member m = store.memberByAccount(q.s("mobile"));
            if (m == null) {
                throw new Fail("20002", "No such member");
            }
            if (w.follows.containsKey(m.id)) {
                throw new Fail("30002", "Already a follower");
            }
            store.follow(w, m, false);
            message(m.id, w, 22, q.s("msg").isEmpty() ? "You now follow " + w.name : q.s("msg"), q.me);
            return "";
        });
        on("monitor/list.json", q -> {
            Watch w = watch(q);
            List<Rec> out = new ArrayList<>();
            for (Follow f : w.follows.values()) {
                Member m = store.members.get(f.memberId);
                out.add(Rec.of("memberId", m.id, "monitorId", f.monitorId, "mobile", m.mobile, "nickName", m.nickName,
                        "isAdmin", f.admin ? 1 : 0, "relation", f.relation, "avatar", m.avatar));
            }
            return out;
        });
    }

    // ---- familyNumber/v2/ and family_number/: the watch's contacts (admin origin 1, followers 2, added 0) ----

    private void contacts() {
        on("familyNumber/v2/list", q -> watch(q).list("contact"));
        on("family_number/list.json", q -> watch(q).list("contact"));
        Handler add = q -> {
            Watch w = admin(q);
            if (store.find(w.list("contact"), "mobile", q.s("mobile")) != null && !q.s("mobile").isEmpty()) {
                throw fail("This number is already a contact");
            }
            q.p.remove("familyNumberId");
            Rec c = save(w, "contact", "familyNumberId", q, "name", "mobile", "email", "photoFlag", "type",
                    "photoUrl=fullAvatar");
            for (Object[] d : new Object[][]{{"origin", 0}, {"sort", 0}, {"relation", "0"}, {"email", ""},
                    {"photoFlag", 0}, {"type", 1}, {"photoUrl", ""}}) {
                c.putIfAbsent((String) d[0], d[1]);
            }
            w.commands.add("contacts");
            return "";
        };
        on("familyNumber/v2/add", add);
        on("family_number/add.json", add);
        Handler delete = q -> {
            Watch w = contactWatch(q);
            Rec c = store.find(w.list("contact"), "familyNumberId", q.s("familyNumberId"));
            if (c.l("origin") == 1) {
                throw fail("The administrator's number stays");
            } else if (c.l("origin") == 2) {
                store.unfollow(w, c.l("memberId"));
                message(c.l("memberId"), w, 19, "You no longer follow " + w.name, q.me);
            } else {
                w.list("contact").remove(c);
            }
            w.commands.add("contacts");
            return "";
        };
        on("familyNumber/v2/delete", delete);
        on("family_number/delete.json", delete);
        on("familyNumber/v2/update", q -> {
            Watch w = contactWatch(q);
            save(w, "contact", "familyNumberId", q, "name", "mobile", "photoFlag", "photoUrl=fullAvatar");
            return "";
        });
        on("family_number/set_sort.json", q -> {
            Watch w = contactWatch(q);
            for (Rec c : w.list("contact")) {
                if (c.s("sort").equals(q.s("sort"))) {
                    c.put("sort", 0);
                }
            }
            store.find(w.list("contact"), "familyNumberId", q.s("familyNumberId")).put("sort", q.i("sort"));
            command(w, "contacts");
            return "";
        });
        on("family_number/edit_admin.json", q -> {
            Watch w = admin(q);
            Rec c = store.find(w.list("contact"), "mobile", q.s("oldMobile"));
            if (c == null) {
                throw new Fail("404", "No such contact");
            }
            c.with("name", q.s("newName")).put("mobile", q.s("newMobile"));
            return "";
        });
    }

    /** The watch whose contacts hold familyNumberId; the caller must administer it. */
    private Watch contactWatch(Req q) {
        for (Watch w : store.watches.values()) {
            if (store.find(w.list("contact"), "familyNumberId", q.s("familyNumberId")) != null) {
                q.p.put("holderId", String.valueOf(w.id));
                return admin(q);
            }
        }
        throw new Fail("404", "No such contact");
    }

    // ---- holder/: binding and the watch's profile ----

    private void holder() {
        on("holder/genRegistCode.json", q -> {
            Watch w = store.watchByImei(q.s("imei"));
            if (w == null) {
                throw new Fail("404", "No such watch");
            }
            w.registCode = store.digits(6);
            store.lastCode = w.registCode;
            return w.registCode;
        });
        on("holder/bind.json", q -> {
            Watch w = store.watchByImei(q.s("imei"));
            if (w == null) {
                throw new Fail("404", "No such watch");
            }
            if (w.admin() != null) {
                throw new Fail("30002", "The watch already has an administrator");
            }
            // code is the registration code the watch shows; command is a fresh code of the app's own.
            if (w.registCode.isEmpty() || !w.registCode.equals(q.s("code"))) {
                throw fail("Wrong verification code");
            }
            w.registCode = "";
            w.sim = q.s("sim");
            store.follow(w, q.me, true);
            return String.valueOf(w.id);
        });
        on("holder/bind2.json", q -> {
            Watch w = store.watchByBindCode(q.s("bindCode"));
            if (w == null) {
                throw new Fail("404", "No such watch");
            }
            boolean admin = w.admin() == null || w.admin().memberId == q.me.id;
            store.follow(w, q.me, admin);
            if (!admin) {
                message(w.admin().memberId, w, 22, q.me.nickName + " now follows " + w.name, q.me);
            }
            return Rec.of("id", w.id, "deviceType", Integer.parseInt(w.devicetype.replaceAll("\\D", "0")),
                    "admin", admin);
        });
        on("holder/list.json", q -> {
            List<Rec> out = new ArrayList<>();
            for (Watch w : store.watches.values()) {
                Follow f = w.follows.get(q.me.id);
                if (f != null) {
                    out.add(holder(w, f));
                }
            }
            // In the order the member bound or followed them (monitorIds rise).
            out.sort((a, b) -> Long.compare(a.l("monitorId"), b.l("monitorId")));
            return out;
        });
        on("holder/detail.json", q -> {
            Watch w = watch(q);
            Follow f = w.follows.get(q.me.id);
            return Rec.of("holderId", w.id, "name", w.name, "gender", w.gender, "birthday", w.birthday, "sim", w.sim,
                    "height", w.height, "weight", w.weight, "grade", w.grade, "relation", f.relation,
                    "monitorId", f.monitorId, "frequency", w.frequency, "fullAvatar", w.avatar,
                    "deviceType", w.devicetype, "channelSms", "0", "admin", f.admin);
        });
        Handler update = q -> {
            Watch w = watch(q);
            Follow f = w.follows.get(q.me.id);
            if (q.p.containsKey("relation")) {
                f.relation = q.s("relation");
            }
            if (f.admin) {
                w.name = q.p.containsKey("name") ? q.s("name") : w.name;
                w.gender = q.p.containsKey("gender") ? q.s("gender") : w.gender;
                w.birthday = q.p.containsKey("birthday") ? q.s("birthday") : w.birthday;
                w.sim = q.p.containsKey("sim") ? q.s("sim") : w.sim;
                w.height = q.p.containsKey("height") ? q.s("height") : w.height;
                w.weight = q.p.containsKey("weight") ? q.s("weight") : w.weight;
                w.grade = q.p.containsKey("grade") ? q.s("grade") : w.grade;
                w.avatar = q.s("fullAvatar").isEmpty() ? w.avatar : q.s("fullAvatar");
                if (q.p.containsKey("freq")) {
                    w.frequency = q.i("freq");
                }
            } else if (q.p.size() > 3) {
                throw fail("Only the watch's administrator can do this");
            }
            return "";
        };
        on("holder/improve.json", update);
        on("holder/v2/update.json", update);
        on("holder/frequency.json", q -> {
            Watch w = setting(q);
            w.frequency = q.i("frequency");
            w.commands.add("frequency:" + w.frequency);
            return "";
        });
        on("holder/unbound.json", q -> {
            Watch w = admin(q);
            if (!w.imei.equals(q.s("imei"))) {
                throw fail("Wrong IMEI");
            }
            for (Long m : new ArrayList<>(w.follows.keySet())) {
                if (m != q.me.id) {
                    message(m, w, 19, w.name + " was unbound", q.me);
                }
                store.unfollow(w, m);
            }
            w.lists.clear();
            w.one.clear();
            w.positions.clear();
            return "";
        });
        on("holder/sos.json", q -> {
            admin(q).soses = q.s("soses");
            return "";
        });
        on("holder/sos_list.json", q -> watch(q).soses);
        on("holder/set_move.json", q -> {
            Watch w = setting(q);
            w.moveRemind = bool(q.s("moveRemind"));
            w.commands.add("moveRemind:" + w.moveRemind);
            return "";
        });
        on("holder/set_static.json", q -> {
            Watch w = setting(q);
            w.staticOpen = bool(q.s("staticOpen"));
            w.startHours = q.s("startHours");
            w.endHours = q.s("endHours");
            w.commands.add("staticRemind:" + w.staticOpen + "," + w.startHours + "-" + w.endHours);
            return "";
        });
        on("holder/setAudioTypes", q -> {
            Watch w = setting(q);
            w.audioTypes = q.s("audioTypes");
            w.commands.add("audioType:" + w.audioTypes);
            return "";
        });
        on("holder/setTimeZone.json", q -> {
            Watch w = setting(q);
            w.timeZone = q.s("timeZone");
            w.commands.add("timeZone:" + w.timeZone);
            return "";
        });
        on("holder/updateSim.json", q -> {
            admin(q).sim = q.s("sim");
            return "";
        });
        on("holder/getQrCode.json", q -> {
            Watch w = watch(q);
            return Rec.of("bindCode", w.bindCode, "imei", w.imei);
        });
        on("holderSet/get", q -> settings(watch(q)));
        on("holderSet/update", q -> {
            Watch w = setting(q);
            String[] keys = {"answer", "callLocation", "electricProtect", "powerOffLocation", "refusePhone",
                    "deviceOffAlarm", "languageFlag", "prohibitShutdown"};
            int flag = q.i("itemFlag");
            if (flag < 0 || flag >= keys.length) {
                throw fail("Unknown setting " + flag);
            }
            settings(w).put(keys[flag], q.on("itemVal"));
            w.commands.add("setting:" + keys[flag] + "=" + q.on("itemVal"));
            return "";
        });
        on("holderSet/listTimeZone", q -> {
            Watch w = watch(q);
            List<Rec> out = new ArrayList<>();
            for (int h = -12; h <= 14; h++) {
                String gmt = String.format("GMT%s%02d:00", h < 0 ? "-" : "+", Math.abs(h));
                String name = "UTC" + (h < 0 ? "-" : "+") + Math.abs(h);
                out.add(Rec.of("timeZoneId", String.valueOf(h), "name", name, "gmt", gmt,
                        "status", w.timeZone.equals(name + "(" + gmt + ")") || w.timeZone.equals(gmt)));
            }
            return out;
        });
        on("home/get", q -> {
            Watch w = watch(q);
            Rec p = w.lastPosition();
            Rec out = sport(w, q.s("currentDate")).with("signalStrength", w.online ? w.signal : 0)
                    .with("electric", w.battery).with("trackTime", w.trackTime);
            if (p != null) {
                for (String k : new String[]{"latitude", "longitude", "address", "date", "radius", "locationMode"}) {
                    out.put(k, p.get(k));
                }
            }
            return out;
        });
        on("position/list.json", q -> {
            Watch w = watch(q);
            long from = Store.parseTime(q.s("dept")), to = Store.parseTime(q.s("dest"));
            List<Rec> out = new ArrayList<>();
            for (Rec p : w.positions) {
                if (p.l("time") >= from && (to == 0 || p.l("time") < to)) {
                    out.add(p);
                }
            }
            return out;
        });
    }

    private Rec settings(Watch w) {
        Rec s = w.one("settings");
        if (s.isEmpty()) {
            for (String k : new String[]{"answer", "refusePhone", "callLocation", "electricProtect", "powerOffLocation",
                    "deviceOffAlarm", "languageFlag", "classTimeProtect", "concernTimeProtect", "prohibitShutdown"}) {
                s.put(k, false);
            }
        }
        s.put("timeZone", w.timeZone);
        return s;
    }

    // ---- barrier/: safety zones ----

    private void zones() {
        on("barrier/list.json", q -> watch(q).list("barrier"));
        Handler save = q -> {
            Watch w = admin(q);
            Rec z = save(w, "barrier", "barrierId", q, "railName", "address", "latitude", "longitude", "radius",
                    "weekTime", "startHours", "endHours");
            z.put("barrierId", z.s("barrierId"));
            z.putIfAbsent("open", "1");
            return "";
        };
        on("barrier/set.json", save);
        on("barrier/update.json", save);
        on("barrier/operate.json", q -> {
            Watch w = admin(q);
            Rec z = store.find(w.list("barrier"), "barrierId", q.s("barrierId"));
            if (z == null) {
                throw new Fail("404", "No such zone");
            }
            z.put("open", q.s("open"));
            return "";
        });
        on("barrier/delete.json", q -> {
            remove(admin(q), "barrier", "barrierId", q.s("barrierId"));
            return "";
        });
    }

    // ---- message/, log_message/, record/: the message tab ----

    private void messages() {
        on("message/list.json", q -> {
            Watch w = watch(q);
            long since = System.currentTimeMillis() - Math.max(1, q.l("day")) * 86400000L;
            List<Rec> out = new ArrayList<>();
            for (Rec m : store.messages) {
                if (m.l("holderId") == w.id && m.l("to") == q.me.id && m.l("time") >= since) {
                    out.add(m);
                }
            }
            return out;
        });
        on("log_message/list.json", q -> {
            Watch w = watch(q);
            long from = Store.parseTime(q.s("dept")), to = Store.parseTime(q.s("dest"));
            List<Rec> out = new ArrayList<>();
            for (Rec m : store.messages) {
                // The bounds are whole seconds: a message counts in the second it falls in.
                long second = m.l("time") / 1000 * 1000;
                if (m.get("log") != null && m.l("holderId") == w.id && second >= from && (to == 0 || second <= to)) {
                    out.add(m);
                }
            }
            int first = Math.min(q.i("first"), out.size());
            int count = q.i("count") <= 0 ? out.size() : q.i("count");
            return new ArrayList<>(out.subList(first, Math.min(out.size(), first + count)));
        });
        Handler delete = q -> {
            Rec m = store.find(store.messages, "messageId", q.s("messageId"));
            if (m == null) {
                throw new Fail("404", "No such message");
            }
            q.p.put("holderId", m.s("holderId"));
            watch(q);
            store.messages.remove(m);
            return "";
        };
        on("message/delete.json", delete);
        on("log_message/delete.json", delete);
        on("record/list.json", q -> {
            Watch w = watch(q);
            List<Rec> out = new ArrayList<>();
            for (Rec c : w.list("record")) {
                if (q.s("date").isEmpty() || c.s("date").startsWith(q.s("date"))) {
                    out.add(c);
                }
            }
            return out;
        });
        on("record/delete.json", q -> {
            for (Watch w : store.watches.values()) {
                if (w.follows.containsKey(q.me.id) && w.list("record").removeIf(c -> c.s("recordId").equals(q.s("recordId")))) {
                    return "";
                }
            }
            throw new Fail("404", "No such record");
        });
        on("callRecords/add", q -> {
            Watch w = watch(q);
            w.list("record").add(Rec.of("recordId", String.valueOf(store.nextId()), "memberId", q.me.id,
                    "content", "Call of " + (q.l("endTime") - q.l("startTime")) / 1000 + " s", "type", q.i("type"),
                    "date", Store.time(q.l("startTime"))));
            return "";
        });
    }

    // ---- im/, chat/: chat between the family and the watch, and the family group's chat ----

    private void chat() {
        // type 1 with familyGroupId: a message to the watch's family group, whose members are its followers
        // and the watch; else to the watch, which takes it only when online.
        Handler send = q -> {
            Watch w = store.watches.get(q.l("holderId") != 0 ? q.l("holderId") : q.l("friendId"));
            if (w == null || !w.follows.containsKey(q.me.id)) {
                throw new Fail("404", "No such watch");
            }
            boolean group = q.i("type") == 1;
            if (group && q.l("familyGroupId") != w.id) {
                throw new Fail("404", "No such family group");
            }
            if (!group) {
                online(w);
            }
            long id = store.nextId();
            String msg = q.s("msg");
            Rec m = Rec.of("messageId", String.valueOf(id), "msgId", id, "id", id, "from", String.valueOf(q.me.id),
                    "to", String.valueOf(w.id), "holderId", w.id, "msgType", q.i("msgType"), "msg", msg,
                    "url", msg.startsWith("http") ? msg : "", "msgTime", q.l("msgTime") == 0
                            ? System.currentTimeMillis() : q.l("msgTime"), "length", 0);
            if (group) {
                m.put("familyGroupId", String.valueOf(w.id));
            }
            store.chat.add(m);
            w.commands.add("chat:" + id);
            for (long other : w.follows.keySet()) {
                if (other != q.me.id) {
                    store.push(other, server.payload(w, 2, q.me.nickName, "Chat", null));
                }
            }
            return m;
        };
        on("im/message/send", send);
        on("chat/sendInfo", send);
        on("im/message/list", q -> chatList(q, watch(q), false));
        on("chat/getInfo", q -> {
            q.p.put("holderId", q.s("friendId"));
            return chatList(q, watch(q), true);
        });
        on("im/friend/list", q -> watch(q).list("friend"));
        on("im/friend/update", q -> {
            Rec f = friend(q);
            f.with("nick", q.s("nick")).put("photoFlag", q.i("photoFlag"));
            return "";
        });
        // Friendship goes both ways: both watches lose each other.
        on("im/friend/delete", q -> {
            Rec f = friend(q);
            String user = f.s("imUserID"), other = f.s("imFriendID");
            for (Watch w : store.watches.values()) {
                w.list("friend").removeIf(x -> x.s("imUserID").equals(user) && x.s("imFriendID").equals(other)
                        || x.s("imUserID").equals(other) && x.s("imFriendID").equals(user));
            }
            return "";
        });
    }

    /**
     * Messages newer than messageId that the caller did not send, of the family group when type is 1, else
     * with the watch; alerts only where there is no message tab.
     */
    private List<Rec> chatList(Req q, Watch w, boolean alerts) {
        long after = q.l("messageId");
        int rows = q.i("rows") <= 0 ? 100 : q.i("rows");
        List<Rec> out = new ArrayList<>();
        for (Rec m : store.chat) {
            if (m.l("holderId") == w.id && m.l("msgId") > after && !m.s("from").equals(String.valueOf(q.me.id))
                    && (alerts || m.get("alert") == null) && (m.get("familyGroupId") != null) == (q.i("type") == 1)
                    && out.size() < rows) {
                out.add(m);
            }
        }
        return out;
    }

    private Rec friend(Req q) {
        for (Watch w : store.watches.values()) {
            if (w.follows.containsKey(q.me.id)) {
                for (Rec f : w.list("friend")) {
                    if (f.s("imUserID").equals(q.s("imUserID")) && f.s("imFriendID").equals(q.s("imFriendID"))) {
                        return f;
                    }
                }
            }
        }
        throw new Fail("404", "No such friend");
    }

    // ---- holderAlarm/, holderSchedule/, holderWifi/, holderClassSchedule/, forbidPeriod/, sport/ ----

    private void schedules() {
        on("holderAlarm/list", q -> watch(q).list("alarm"));
        Handler alarm = q -> {
            Watch w = setting(q);
            Rec a = save(w, "alarm", "alarmId", q, "alarmName", "alarmTime", "alarmTimeStr", "repeatFlag",
                    "repeatExpression", "status");
            a.put("status", q.on("status"));
            w.commands.add("alarms");
            return Rec.of("alarmId", a.l("alarmId"));
        };
        on("holderAlarm/create", alarm);
        on("holderAlarm/update", alarm);
        on("holderAlarm/updateStatus", q -> {
            Watch w = setting(q);
            Rec a = store.find(w.list("alarm"), "alarmId", q.s("alarmId"));
            if (a == null) {
                throw new Fail("404", "No such alarm");
            }
            a.put("status", q.on("status"));
            w.commands.add("alarms");
            return "";
        });
        on("holderAlarm/delete", q -> {
            Watch w = setting(q);
            remove(w, "alarm", "alarmId", q.s("alarmId"));
            w.commands.add("alarms");
            return "";
        });

        on("holderSchedule/getClassTime", q -> timeRange(watch(q), "classTime", q));
        on("holderSchedule/getConcernTime", q -> timeRange(watch(q), "concernTime", q));
        on("holderSchedule/setClassTime", q -> setTimeRange(setting(q), "classTime", q));
        on("holderSchedule/setConcernTime", q -> setTimeRange(setting(q), "concernTime", q));
        // An unset schedule holds nothing: no object, so the app keeps its own defaults.
        on("holderSchedule/getPowerSwitchTime", q -> watch(q).one.get("power"));
        on("holderSchedule/setPowerSwitchTime", q -> {
            Watch w = setting(q);
            Rec p = w.one("power").with("powerOnTime", q.s("powerOnTime")).with("powerOffTime", q.s("powerOffTime"))
                    .with("status", q.on("status")).with("repeatExpression", q.s("repeatExpression"));
            w.commands.add("powerSwitch");
            return p;
        });
        on("holderSchedule/volume/list", q -> watch(q).list("volume"));
        Handler volume = q -> {
            Watch w = setting(q);
            q.p.put("volumeId", q.s("id"));
            Rec v = save(w, "volume", "volumeId", q, "volumeValue=volumeNum", "startTime", "endTime",
                    "repeatExpression", "status");
            v.put("status", !"false".equals(v.s("status")));
            w.commands.add("volume");
            return "";
        };
        on("holderSchedule/volume/add", q -> {
            q.p.remove("id");
            return volume.handle(q);
        });
        on("holderSchedule/volume/update", volume);
        on("holderSchedule/volume/status", volume);
        on("holderSchedule/volume/delete", q -> {
            Watch w = setting(q);
            remove(w, "volume", "volumeId", q.s("id"));
            w.commands.add("volume");
            return "";
        });

        on("holderWifi/list", q -> watch(q).list("wifi"));
        Handler wifi = q -> {
            Watch w = setting(q);
            Rec x = save(w, "wifi", "wifiId", q, "ssid", "password");
            w.commands.add("wifi");
            return x.l("wifiId");
        };
        on("holderWifi/add", wifi);
        on("holderWifi/update", wifi);
        on("holderWifi/delete", q -> {
            Watch w = setting(q);
            remove(w, "wifi", "wifiId", q.s("wifiId"));
            w.commands.add("wifi");
            return w.list("wifi");
        });

        on("holderClassSchedule/list", q -> {
            Watch w = watch(q);
            Rec c = w.one("curriculum").with("holderId", w.id);
            for (int d = 1; d <= 5; d++) {
                c.putIfAbsent("w" + d, new ArrayList<>());
            }
            return c;
        });
        on("holderClassSchedule/set", q -> {
            Watch w = admin(q);
            Rec c = w.one("curriculum").with("holderId", w.id);
            for (int d = 1; d <= 5; d++) {
                if (q.p.containsKey("w" + d)) {
                    c.put("w" + d, server.gson.fromJson(q.s("w" + d), List.class));
                }
            }
            return "";
        });

        on("forbidPeriod/list", q -> watch(q).list("forbid"));
        Handler forbid = q -> {
            Rec f = save(admin(q), "forbid", "forbidPeriodId", q, "sec1", "sec2", "repeatExpression", "status");
            f.put("status", !"false".equals(f.s("status")));
            return Rec.of("forbidPeriodId", f.l("forbidPeriodId"));
        };
        on("forbidPeriod/add", q -> {
            q.p.remove("forbidPeriodId");
            return forbid.handle(q);
        });
        on("forbidPeriod/update", forbid);
        on("forbidPeriod/updateStatus", forbid);
        on("forbidPeriod/delete", q -> {
            remove(admin(q), "forbid", "forbidPeriodId", q.s("forbidPeriodId"));
            return "";
        });

        on("sport/info", q -> sport(watch(q), q.s("currentDate")));
        on("sport/getHisStep", q -> sport(watch(q), q.s("hisDate")));
        on("sport/getGoal", q -> sport(watch(q), null));
        on("sport/updateGoal", q -> {
            admin(q).stepGoal = q.i("planValue");
            return "";
        });
        on("sport/step/count", q -> {
            Watch w = watch(q);
            String from = Store.dayOf(q.s("fromDate")), to = Store.dayOf(q.s("toDate"));
            int count = 0;
            for (Map.Entry<String, Integer> day : w.steps.entrySet()) {
                count += day.getKey().compareTo(from) >= 0 && day.getKey().compareTo(to) <= 0 ? day.getValue() : 0;
            }
            return Rec.of("holderId", w.id, "type", q.i("type"), "fromDate", q.s("fromDate"), "toDate", q.s("toDate"),
                    "stepCount", count);
        });
    }

    /** The watch's steps on the day of date against its goal, ranked among all watches' steps of that day. */
    private Rec sport(Watch w, String date) {
        int steps = w.steps(date), rank = 1;
        for (Watch other : store.watches.values()) {
            rank += other.steps(date) > steps ? 1 : 0;
        }
        return Rec.of("holderId", w.id, "stepValue", steps, "planValue", w.stepGoal, "rank", rank);
    }

    private Rec timeRange(Watch w, String name, Req q) {
        Rec t = w.one(name);
        t.putIfAbsent("amSec", "");
        t.putIfAbsent("pmSec", "");
        t.putIfAbsent("repeatExpression", "0000000");
        t.putIfAbsent("status", false);
        return t.with("memberId", q.me.id).with("holderId", w.id);
    }

    private Object setTimeRange(Watch w, String name, Req q) {
        Rec t = w.one(name).with("amSec", q.s("amSec")).with("pmSec", q.s("pmSec"))
                .with("repeatExpression", q.s("repeatExpression")).with("status", q.on("status"));
        if (q.p.containsKey("frequency")) {
            t.put("frequency", q.i("frequency"));
        }
        settings(w).put(name.equals("classTime") ? "classTimeProtect" : "concernTimeProtect", q.on("status"));
        w.commands.add(name);
        return "";
    }

    // ---- cmd/, video/: commands to the watch ----

    private void commands() {
        on("cmd/callPhone", q -> {
            Watch w = watch(q);
            command(w, "callPhone:" + q.s("phone"));
            w.list("record").add(Rec.of("recordId", String.valueOf(store.nextId()), "memberId", q.me.id,
                    "content", "Listened in from " + q.s("phone"), "type", 0, "date", Store.time(System.currentTimeMillis())));
            return "";
        });
        on("cmd/takePhoto", q -> {
            command(watch(q), "takePhoto");
            return "";
        });
        on("cmd/getLocation", q -> {
            command(watch(q), "getLocation");
            return "";
        });
        on("cmd/findDevice", q -> {
            command(watch(q), "findDevice");
            return "";
        });
        on("cmd/smsOperator", q -> {
            command(admin(q), q.i("type") == 1 ? "powerOff" : q.i("type") == 2 ? "restart" : "sms:" + q.s("type"));
            return "";
        });
        on("cmd/tracking", q -> {
            Watch w = watch(q);
            boolean track = q.on("trackStatus");
            command(w, track ? "trackOn" : "trackOff");
            w.trackTime = track ? 300 : 0;
            return Rec.of("trackTime", w.trackTime);
        });
        on("video/notifyJoinChannel", q -> {
            Watch w = watch(q);
            online(w);
            Rec classTime = w.one("classTime");
            if (Boolean.TRUE.equals(classTime.get("status")) && (now(classTime.s("amSec")) || now(classTime.s("pmSec")))) {
                throw new Fail("40405", "The watch is in class mode");
            }
            w.commands.add("video:" + q.s("version"));
            return "";
        });
    }

    /** Whether the time of day now lies in a range "HH:mm-HH:mm". */
    private static boolean now(String range) {
        String[] ends = range.split("-");
        if (ends.length != 2 || !ends[0].trim().matches("\\d{1,2}:\\d{2}") || !ends[1].trim().matches("\\d{1,2}:\\d{2}")) {
            return false;
        }
        java.util.Calendar c = java.util.Calendar.getInstance();
        int t = c.get(java.util.Calendar.HOUR_OF_DAY) * 60 + c.get(java.util.Calendar.MINUTE);
        int from = minutes(ends[0]), to = minutes(ends[1]);
        return from <= to ? t >= from && t < to : t >= from || t < to;
    }

    private static int minutes(String hhmm) {
        String[] p = hhmm.trim().split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    // ---- holderAlbum/, paipai/: the watch's pictures and the shared space ----

    private void album() {
        on("holderAlbum/set/list", q -> {
            Watch w = watch(q);
            long before = Store.parseTime(q.s("fromDate"));
            int days = q.i("day") <= 0 ? 7 : q.i("day");
            Map<String, List<Rec>> byDay = new LinkedHashMap<>();
            List<Rec> pictures = new ArrayList<>(w.list("picture"));
            java.util.Collections.reverse(pictures);
            for (Rec p : pictures) {
                if ((before == 0 || p.l("uploadTime") < before) && (byDay.size() < days || byDay.containsKey(p.s("day")))) {
                    byDay.computeIfAbsent(p.s("day"), d -> new ArrayList<>()).add(p);
                }
            }
            List<Rec> out = new ArrayList<>();
            for (Map.Entry<String, List<Rec>> e : byDay.entrySet()) {
                out.add(dayGroup(w, q, e.getKey(), e.getValue(), 9));
            }
            return out;
        });
        on("holderAlbum/day/list", q -> {
            Watch w = watch(q);
            long from = q.l("fromTime");
            String day = Store.day(from);
            List<Rec> older = new ArrayList<>();
            for (int i = w.list("picture").size() - 1; i >= 0; i--) {
                Rec p = w.list("picture").get(i);
                if (p.s("day").equals(day) && p.l("uploadTime") < from) {
                    older.add(p);
                }
            }
            return dayGroup(w, q, day, older, q.i("rows") <= 0 ? 9 : q.i("rows"));
        });
        on("holderAlbum/recommend", q -> {
            Watch w = watch(q);
            List<Rec> pictures = w.list("picture");
            int newer = 0;
            for (Rec p : pictures) {
                newer += p.l("uploadTime") > q.l("lastViewTime") ? 1 : 0;
            }
            List<String> latest = new ArrayList<>();
            for (int i = pictures.size() - 1; i >= 0 && latest.size() < 4; i--) {
                latest.add(pictures.get(i).s("url"));
            }
            // The home screen shows four: fewer pictures are repeated; none leaves the list out.
            for (int i = 0; !latest.isEmpty() && latest.size() < 4; i++) {
                latest.add(latest.get(i));
            }
            return Rec.of("holderId", w.id, "fileUpdateNum", newer, "fileList", latest.isEmpty() ? null : latest);
        });
        on("holderAlbum/day/upvote", q -> {
            Watch w = watch(q);
            for (Rec u : w.list("upvote")) {
                if (u.l("memberId") == q.me.id && u.s("day").equals(q.s("day"))) {
                    throw new Fail("40602", "Already liked");
                }
            }
            w.list("upvote").add(Rec.of("memberId", q.me.id, "day", q.s("day")));
            return "";
        });
        on("holderAlbum/delete", q -> {
            Watch w = admin(q);
            List<String> ids = ids(q.s("fileIds"));
            if (!w.list("picture").removeIf(p -> ids.contains(p.s("fileId")))) {
                throw new Fail("404", "No such picture");
            }
            return "";
        });
        on("holderAlbum/shareToPaipai", q -> {
            Watch w = watch(q);
            long paipaiId = store.nextId();
            for (String id : ids(q.s("fileIds"))) {
                Rec p = store.find(w.list("picture"), "fileId", id);
                if (p == null) {
                    throw new Fail("404", "No such picture");
                }
                store.shares.add(Rec.of("paipaiId", String.valueOf(paipaiId), "fileId", id, "url", p.s("url"),
                        "title", q.s("shareTitle"), "desc", q.s("shareDesc"), "holderId", w.id,
                        "memberId", q.me.id, "views", 0, "zan", 0));
            }
            return "";
        });
        on("paipai/list", q -> {
            List<Rec> out = new ArrayList<>();
            for (Rec s : store.shares) {
                if ((q.l("holderId") == 0 || s.l("holderId") == q.l("holderId"))
                        && (q.s("paipaiId").isEmpty() || s.s("paipaiId").equals(q.s("paipaiId")))) {
                    out.add(s);
                }
            }
            return page(out, q);
        });
        on("paipai/space/list", q -> {
            List<Rec> out = new ArrayList<>();
            for (Rec s : store.shares) {
                if (s.s("paipaiId").equals(q.s("paipaiId"))) {
                    out.add(Rec.of("fileId", s.s("fileId"), "url", s.s("url"), "paipaiId", s.l("paipaiId"),
                            "spaceAdmin", s.l("memberId") == q.me.id));
                }
            }
            return page(out, q);
        });
        on("paipai/top", q -> {
            List<Rec> out = new ArrayList<>(store.shares);
            out.sort((a, b) -> Long.compare(b.l("zan"), a.l("zan")));
            return new ArrayList<>(out.subList(0, Math.min(10, out.size())));
        });
        on("paipai/space/top", q -> {
            Rec s = share(q);
            return Rec.of("paipaiId", s.s("paipaiId"), "fileId", s.s("fileId"), "url", s.s("url"),
                    "views", s.get("views"), "zan", s.get("zan"));
        });
        on("paipai/view", q -> {
            Rec s = share(q);
            s.put("views", s.l("views") + 1);
            return "";
        });
        on("paipai/zan", q -> {
            Rec s = share(q);
            s.put("zan", s.l("zan") + 1);
            return "";
        });
        on("paipai/delete", q -> {
            Rec s = share(q);
            if (s.l("memberId") != q.me.id) {
                throw fail("Only who shared it can delete it");
            }
            store.shares.remove(s);
            return "";
        });
    }

    private Rec dayGroup(Watch w, Req q, String day, List<Rec> pictures, int max) {
        boolean upvoted = false;
        for (Rec u : w.list("upvote")) {
            upvoted |= u.l("memberId") == q.me.id && u.s("day").equals(day);
        }
        return Rec.of("day", day, "dayNum", pictures.size(), "dayMoreFlag", pictures.size() > max ? 1 : 0,
                "upvote", upvoted, "fileList", new ArrayList<>(pictures.subList(0, Math.min(max, pictures.size()))));
    }

    private Rec share(Req q) {
        for (Rec s : store.shares) {
            if (s.s("paipaiId").equals(q.s("paipaiId")) && s.s("fileId").equals(q.s("fileId"))) {
                return s;
            }
        }
        throw new Fail("404", "No such picture");
    }

    private static List<Rec> page(List<Rec> all, Req q) {
        int rows = q.i("rows") <= 0 ? all.size() : q.i("rows");
        int from = Math.min(all.size(), Math.max(0, q.i("page") - 1) * rows);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + rows)));
    }

    private static List<String> ids(String s) {
        return Arrays.asList(s.replaceAll("[\\[\\]\"\\s]", "").split(","));
    }

    // ---- suggestion/, content/, the fixed chat-file host ----

    private void others() {
        on("suggestion/addsuggest.json", q -> {
            if (q.s("suggestContext").trim().isEmpty()) {
                throw fail("Empty suggestion");
            }
            store.suggestions.add(Rec.of("memberId", q.me.id, "text", q.s("suggestContext"), "type", q.s("suggestType")));
            return "";
        });
        on("content/list.json", q -> {
            watch(q);
            return new ArrayList<>();
        });
        // sendFile posts the file's path as form text: no bytes arrive, so there is nothing to store.
        on("chatfile", q -> {
            throw fail("No file in the request (got the text \"" + q.s("file") + "\")");
        });
    }

    // ---- watch/: what a watch sends ----

    private void watch() {
        on("watch/on", q -> server.watchOn(q.s("imei"), q.s("devicetype").isEmpty() ? "1" : q.s("devicetype")));
        on("watch/position", q -> {
            server.watchPosition(q.s("imei"), q.d("latitude"), q.d("longitude"),
                    q.p.containsKey("battery") ? q.i("battery") : 100, q.s("mode").isEmpty() ? "0" : q.s("mode"),
                    q.s("time"));
            return "";
        });
        on("watch/alert", q -> {
            server.watchAlert(q.s("imei"), q.s("type").isEmpty() ? 14 : q.i("type"));
            return "";
        });
        // Text as the form field msg; a voice clip or picture as the raw body, with imei, msgType and ext in the query.
        on("watch/chat", q -> {
            boolean file = !q.contentType.startsWith("application/x-www-form-urlencoded") && q.body.length > 0;
            return server.watchChat(q.s("imei"), q.i("msgType"), q.s("msg"), file ? q.body : null,
                    q.s("ext").isEmpty() ? "amr" : q.s("ext"));
        });
        on("watch/picture", q -> server.watchPicture(q.s("imei"), q.body, q.s("day")));
        on("watch/commands", q -> server.watchCommands(q.s("imei")));
        on("watch/steps", q -> {
            server.watchSteps(q.s("imei"), q.i("steps"), q.s("day"));
            return "";
        });
        on("watch/friend", q -> {
            server.watchFriend(q.s("imei"), q.s("friendImei"), q.s("nick"), q.s("mobile"));
            return "";
        });
        on("watch/call", q -> server.watchCall(q.s("imei"), q.on("voice")));
        on("watch/cancelcall", q -> {
            server.watchCancelCall(q.s("imei"));
            return "";
        });
        on("watch/answer", q -> {
            server.watchAnswer(q.s("imei"));
            return "";
        });
        on("watch/hangup", q -> {
            server.watchHangup(q.s("imei"));
            return "";
        });
        on("watch/off", q -> {
            server.watchOff(q.s("imei"));
            return "";
        });
        // The platform's part: versionCode and content in the query, the app's file as the body.
        on("server/update", q -> server.publishUpdate(q.i("versionCode"), q.s("content"), q.body));
    }
}
