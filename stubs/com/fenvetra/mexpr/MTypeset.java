/*
 * Stand-in for the maker's expression library, written from how the paclet code calls it.
 * The paclet code names this kind of expression (typeset box forms) only in visitor
 * signatures, and the PacletInfo.m text it reads holds none, so nothing of it is built here.
 */
package com.fenvetra.mexpr;

public final class MTypeset {

    private MTypeset() {
    }
}
