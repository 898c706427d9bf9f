// Editierbare Liste der Schaltungen einer Seite; die Seite setzt vorher KEY (localStorage) und start (Startliste).
var daten = JSON.parse(localStorage.getItem(KEY) || "null") || start;
function speichern() { localStorage.setItem(KEY, JSON.stringify(daten)); }
function zeigen() {
  var l = document.getElementById("liste"); l.innerHTML = "";
  daten.forEach(function (s, i) {
    var d = document.createElement("div"); d.className = "s";
    var n = document.createElement("input"); n.value = s.name;
    n.oninput = function () { s.name = n.value; speichern(); };
    var t = document.createElement("textarea"); t.rows = 3; t.value = s.text;
    t.oninput = function () { s.text = t.value; speichern(); };
    var b = document.createElement("button"); b.textContent = "Löschen";
    b.onclick = function () { daten.splice(i, 1); speichern(); zeigen(); };
    d.appendChild(n); d.appendChild(t); d.appendChild(b); l.appendChild(d);
  });
}
function neu() { daten.push({ name: "Neue Schaltung", text: "" }); speichern(); zeigen(); }
zeigen();
