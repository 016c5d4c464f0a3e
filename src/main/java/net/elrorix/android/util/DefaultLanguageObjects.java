/*
 * Provides the built-in language choices as LanguageObj entries, each pairing a locale code
 * written with an underscore, such as da_DK, with the language's name in that language.
 */
package net.elrorix.android.util;

import java.util.ArrayList;

import net.elrorix.android.model.flixmodel.ElrorixConfig.LanguageObj;

public class DefaultLanguageObjects {
	public static final ArrayList<LanguageObj> languageObjects;
	
    static {
    	languageObjects = new ArrayList<LanguageObj>();
    	// en_US is added first, and the rest follow the alphabetical order of their display names,
    	// from Dansk to 日本語.
    	languageObjects.add(new LanguageObj("en_US", "English"));
    	languageObjects.add(new LanguageObj("da_DK", "Dansk"));
		languageObjects.add(new LanguageObj("de_DE", "Deutsch"));
		languageObjects.add(new LanguageObj("es_ES", "Español - Castellano"));
		languageObjects.add(new LanguageObj("es_MX", "Español - Latino"));
		languageObjects.add(new LanguageObj("fr_FR", "Français"));
		languageObjects.add(new LanguageObj("it_IT", "Italiano"));
		languageObjects.add(new LanguageObj("nl_NL", "Nederlandse"));
		languageObjects.add(new LanguageObj("nb_NO", "Norsk"));
		languageObjects.add(new LanguageObj("pt_BR", "Português do Brasil"));
		languageObjects.add(new LanguageObj("fi_FI", "Suomi"));
		languageObjects.add(new LanguageObj("sv_SE", "Svenska"));
		languageObjects.add(new LanguageObj("ja_JP", "日本語"));	
    }
}
