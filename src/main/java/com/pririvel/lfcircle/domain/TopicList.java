/*
 * Declares an empty public class with no fields or methods.
 */
package com.pririvel.lfcircle.domain;

public class TopicList {

}
