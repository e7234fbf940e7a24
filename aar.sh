# Maven no pone los AAR en el class path: sus classes.jar van a target/classes y sus R salen de R.txt,
# un id por tipo y nombre de recurso, distinto de los demás (Compose los usa como claves de etiquetas).
cd target
rm -rf x r r.txt
for a in dependency/*.aar; do
  unzip -qo "$a" classes.jar R.txt AndroidManifest.xml -d x
  unzip -qo x/classes.jar -d classes
  [ -f x/R.txt ] && sed "s/^/$(grep -m1 -o 'package="[^"]*"' x/AndroidManifest.xml | cut -d'"' -f2) /" x/R.txt >> r.txt
  rm -rf x
done
awk '$1 != p { if (p) print "}}" > f; p = $1; t = ""; system("mkdir -p r/" p); f = "r/" p "/R.java"; print "package " p "; public final class R {" > f }
$3 != t { if (t) print "}" > f; t = $3; print "public static final class " t " {" > f }
{ v = $2 == "int[]" ? substr($0, index($0, "{")) : t == "styleable" ? $5 : (t, $4) in id ? id[t, $4] : id[t, $4] = 2130706432 + ++n
  print "public static " $2 " " $4 " = " v ";" > f }
END { print "}}" > f }' r.txt
javac -nowarn -d classes r/*/R.java
# Paquete de la app para Robolectric.
aapt package -f -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F app.apk
