package com.brasavel.capsule.bean;

/**
 * One family group chat message (im/message/list with type 1): the fields of a chat message.
 */
public class GroupChatMsgBean extends ChatMsgBean {
}
