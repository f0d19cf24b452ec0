/*
 * Immutable holder for one account's fields. When built by AccountStore.parseAccount, username and
 * token are non-empty, sex defaults to -1 and obb to 0.
 */
package com.selvalix.accounts.account;

public class SelvalixAccount {
    public final String username;
    public final String nickname;
    public final String token;
    public final String avatar;
    public final String avatar_large;
    public final int sex;
    public final int obb;

    public SelvalixAccount(final String username, final String nickname, final String token, final String avatar,final String avatar_large,  final int sex, final int obb) {
        this.username = username;
        this.nickname = nickname;
        this.token = token;
        this.avatar = avatar;
        this.avatar_large=avatar_large;
        this.sex = sex;
        this.obb = obb;
    }

}
