/*
 * Empty common supertype that Phrase and PhraseListItem extend; it adds no fields or behaviour.
 */
package com.teldavo.texpandpro.models;

public class BaseModel {
}
