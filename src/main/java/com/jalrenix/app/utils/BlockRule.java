/*
 * One blocklist rule: a domain (or domain/path) and the category it belongs to (BlocklistRules).
 */
package com.jalrenix.app.utils;

public final class BlockRule {
    public final String domain;
    public final String category;

    public BlockRule(String domain, String category) {
        this.domain = domain;
        this.category = category;
    }
}
