/*
 * Holds the fixed reference data for one trade: ORT_LABEL maps each learning-place key to its
 * display name, and BIVO_EI builds one BivoBeruf as a three-level tree of Hkb, Komp and Lz values.
 * The code only constructs this tree and holds no lookup logic, so readers walk beruf.hkb, then
 * each komp, then each lz. The first argument of every Lz in BIVO_EI is "betrieb", "bfs" or "uek",
 * exactly the keys of ORT_LABEL, so a label lookup by that key always finds an entry. A new Lz
 * with any other key needs a matching map entry. Both values are top-level vals built with listOf
 * and mapOf, which expose read-only interfaces.
 */
package com.example.lernappk.bivo

// Anzeigenamen der Lernort-Schlüssel.
val ORT_LABEL: Map<String, String> = mapOf(
    "betrieb" to "Betrieb", "bfs" to "Schule", "uek" to "\u00fcK"
)

/**
 * Six Hkb with keys "a" through "f" hold 27 Komp in total (4, 7, 5, 4, 3 and 4 per area). Each
 * Komp code is its Hkb key plus a position counting from 1, so b7 is the seventh entry of area b.
 * Every lj list is ascending and stays within 1..jahre, here 1 to 4: c4 with listOf(3,4) spans the
 * third and fourth year, while a3 with listOf(1) covers only the first. Each Komp lists its
 * "betrieb" goal first and uses each learning place at most once, so it has one to three Lz
 * entries.
 */
val BIVO_EI = BivoBeruf(
    name = "Elektroinstallateur/in EFZ", jahre = 4,
    hkb = listOf(
        Hkb("a", "Organisieren der Installationsarbeiten", listOf(
            Komp("a1", "Ausf\u00fchrungsunterlagen pr\u00fcfen und Einsatz vorbereiten", listOf(1,2),
                listOf(
                    Lz("betrieb","Vollst\u00e4ndigkeit der Ausf\u00fchrungsunterlagen pr\u00fcfen"),
                    Lz("bfs","Ausf\u00fchrungsunterlagen interpretieren"),
                    Lz("uek","Arbeitsabl\u00e4ufe f\u00fcr Installationsarbeiten erstellen"))),
            Komp("a2", "Technische Dokumentationen f\u00fcr Elektroanlagen erstellen", listOf(2,3),
                listOf(
                    Lz("betrieb","Detailpl\u00e4ne \u00fcberarbeiten, Leitungen dimensionieren"),
                    Lz("bfs","Zeichnungen erstellen, Leitungen berechnen"))),
            Komp("a3", "Material und Werkzeug bestellen und bereitstellen", listOf(1),
                listOf(
                    Lz("betrieb","Materialien bestimmen, Materialliste erstellen, Lieferung kontrollieren"),
                    Lz("bfs","Werkstoffeigenschaften interpretieren"))),
            Komp("a4", "Arbeitsplatz einrichten und sichern", listOf(1),
                listOf(
                    Lz("betrieb","Gefahren beurteilen, PSA einsetzen, Arbeitsplatz sicher einrichten"),
                    Lz("uek","Arbeitsmethode \u201eArbeiten unter Spannung\" (AuS1) anwenden")))
        )),
        Hkb("b", "Einbauen von Elektroinstallationen im Rohbau", listOf(
            Komp("b1", "Bauprovisorien erstellen und in Betrieb nehmen", listOf(1,2),
                listOf(
                    Lz("betrieb","Baustromverteiler dimensionieren, Provisorien installieren"),
                    Lz("bfs","Kabeldimensionierung, Leistungsbedarf, Selektivit\u00e4t anwenden"))),
            Komp("b2", "Erdungs-, Blitzschutz- und Potentialausgleichsysteme erstellen", listOf(2),
                listOf(
                    Lz("betrieb","Systeme installieren und dokumentieren (Fotodoku)"),
                    Lz("bfs","Anerkannte Regeln der Technik umsetzen"))),
            Komp("b3", "Positionen der Komponenten einmessen und anzeichnen", listOf(1),
                listOf(Lz("betrieb","Positionen anzeichnen, mit anderen Gewerken kl\u00e4ren"))),
            Komp("b4", "Decke und W\u00e4nde d\u00fcbeln und verrohren", listOf(1),
                listOf(Lz("betrieb","Leitungen verlegen, Einlagen pr\u00fcfen, Abf\u00e4lle trennen"))),
            Komp("b5", "Unterputzinstallationen einbauen", listOf(1,2),
                listOf(
                    Lz("betrieb","W\u00e4nde bearbeiten (W\u00e4rmebr\u00fccke, Schall, Brandschutz)"),
                    Lz("bfs","Einfluss von W\u00e4rmebr\u00fccke / Schall / Brandschutz beschreiben"),
                    Lz("uek","Material ausw\u00e4hlen, Komponenten montieren"))),
            Komp("b6", "Kabeltragsysteme montieren", listOf(1,2),
                listOf(Lz("betrieb","Befestigungspunkte anzeichnen, Systeme installieren"))),
            Komp("b7", "Kabel und Dr\u00e4hte einziehen", listOf(1),
                listOf(Lz("betrieb","Kabel/Dr\u00e4hte bestimmen, einziehen, beschriften")))
        )),
        Hkb("c", "Installieren von Elektroanlagen", listOf(
            Komp("c1", "Endverbraucher, Apparate und Leitungen montieren", listOf(2),
                listOf(Lz("betrieb","Apparate fachgerecht montieren und beschriften"))),
            Komp("c2", "Endverbraucher, Apparate und Leitungen anschliessen", listOf(2,3),
                listOf(
                    Lz("betrieb","Gem\u00e4ss Vorschriften anschliessen, kontrollieren, sichern"),
                    Lz("bfs","Herstellerdokumentation analysieren, Energieeffizienz beschreiben"))),
            Komp("c3", "Elektroverteilung herstellen und anschliessen", listOf(3),
                listOf(
                    Lz("betrieb","Schutzger\u00e4te installieren, verdrahten, Schaltschrank pr\u00fcfen"),
                    Lz("bfs","Verdrahtungsschemata erarbeiten, Betriebsmittel berechnen"))),
            Komp("c4", "Anlagen und Steuerungssysteme installieren", listOf(3,4),
                listOf(
                    Lz("betrieb","Steuerungssysteme installieren, Funktionspr\u00fcfung, Programmierung"),
                    Lz("bfs","Logische Funktionen realisieren"))),
            Komp("c5", "Zusatzauftr\u00e4ge und \u00c4nderungen dokumentieren", listOf(3),
                listOf(Lz("betrieb","\u00c4nderungen dokumentieren und \u00fcbergeben")))
        )),
        Hkb("d", "Installieren von Geb\u00e4udetechnik", listOf(
            Komp("d1", "Geb\u00e4ude- und Raumautomationssysteme installieren", listOf(3,4),
                listOf(Lz("betrieb","Komponenten installieren, anschliessen, bei Inbetriebnahme mitwirken"))),
            Komp("d2", "Elektrische Energiesysteme installieren (PV, Speicher)", listOf(3,4),
                listOf(
                    Lz("betrieb","Energiesysteme installieren, Speicher/Energiemanagement, in Betrieb nehmen"),
                    Lz("bfs","PV, W\u00e4rmepumpe unterscheiden; Energiemanagement beschreiben"))),
            Komp("d3", "Geb\u00e4udetechnik & sicherheitstechnische Anlagen erstellen", listOf(4),
                listOf(Lz("betrieb","HLKS / Brandschutz / Alarmsysteme installieren"))),
            Komp("d4", "Kommunikationssysteme installieren", listOf(3,4),
                listOf(Lz("betrieb","Datenverbindungen erstellen, in Betrieb nehmen, Kundschaft instruieren")))
        )),
        Hkb("e", "Erbringen von Dienstleistungen", listOf(
            Komp("e1", "Fehler und St\u00f6rungen suchen und beheben", listOf(3,4),
                listOf(
                    Lz("betrieb","St\u00f6rungen systematisch lokalisieren, Komponenten reparieren/ersetzen"),
                    Lz("bfs","St\u00f6rungen analysieren, Messungen durchf\u00fchren"))),
            Komp("e2", "Elektrische Anlagen warten", listOf(4),
                listOf(Lz("betrieb","Wartungsarbeiten durchf\u00fchren, Verschleissteile pr\u00fcfen, Report erstellen"))),
            Komp("e3", "Elektrische Apparate reparieren oder ersetzen", listOf(4),
                listOf(Lz("betrieb","Defekte diagnostizieren, reparieren oder ersetzen")))
        )),
        Hkb("f", "Abschliessen der Elektroinstallation", listOf(
            Komp("f1", "Ausgef\u00fchrte Arbeiten rapportieren", listOf(2,3),
                listOf(Lz("betrieb","Leistungen, Material und Stunden erfassen, Ausmass \u00fcberpr\u00fcfen"))),
            Komp("f2", "Baubegleitende Erstpr\u00fcfung durchf\u00fchren und in Betrieb nehmen", listOf(3,4),
                listOf(
                    Lz("betrieb","Erstpr\u00fcfung und Messungen durchf\u00fchren, Inspektionsprotokoll erstellen"),
                    Lz("bfs","Pr\u00fcfverfahren durchf\u00fchren, Messwerte beurteilen"))),
            Komp("f3", "Installation mit Unterlagen abgleichen und Doku aktualisieren", listOf(3),
                listOf(Lz("betrieb","Abweichungen dokumentieren, technische Dokumentation aktualisieren"))),
            Komp("f4", "Installation an Auftraggebende \u00fcbergeben", listOf(4),
                listOf(Lz("betrieb","Installation \u00fcbergeben, Kundschaft instruieren, Betriebshandbuch \u00fcbergeben")))
        ))
    )
)
