#!/usr/bin/env bash
# Brings the AndroidX libraries into target/classes and makes their R classes with Debian's aapt.
# Maven's resolver cannot take the AndroidX graph, so each artifact is fetched alone, pinned here.
# Usage: tools/androidx.sh LOCAL_MAVEN_REPOSITORY (run by Maven at generate-sources).
set -euo pipefail
repo=$1 out=target/androidx
[ -f $out/.done ] && exit 0
rm -rf $out && mkdir -p $out/gen target/classes
# group version artifact... (an artifact ending in @jar is a plain jar, the others are AARs)
list='androidx.activity 1.10.1 activity activity-compose activity-ktx
androidx.compose.runtime 1.9.4 runtime-android runtime-annotation-android runtime-saveable-android
androidx.compose.ui 1.9.4 ui-android ui-geometry-android ui-graphics-android ui-text-android ui-unit-android ui-util-android
androidx.compose.foundation 1.9.4 foundation-android foundation-layout-android
androidx.compose.animation 1.9.4 animation-android animation-core-android
androidx.compose.ui 1.9.3 ui-test-android ui-test-junit4-android
androidx.compose.material 1.9.3 material-ripple-android
androidx.compose.material3 1.4.0 material3-android
androidx.core 1.15.0 core core-ktx
androidx.core 1.0.0 core-viewtree
androidx.lifecycle 2.9.4 lifecycle-common-java8@jar lifecycle-common-jvm@jar lifecycle-livedata-core lifecycle-process lifecycle-viewmodel-ktx lifecycle-runtime-android lifecycle-runtime-compose-android lifecycle-runtime-ktx-android lifecycle-viewmodel-android lifecycle-viewmodel-compose-android lifecycle-viewmodel-savedstate-android
androidx.savedstate 1.3.3 savedstate-android savedstate-compose-android savedstate-ktx
androidx.annotation 1.9.1 annotation-jvm@jar
androidx.annotation 1.4.1 annotation-experimental
androidx.arch.core 2.2.0 core-common@jar core-runtime
androidx.collection 1.5.0 collection-jvm@jar collection-ktx@jar
androidx.customview 1.0.0 customview-poolingcontainer
androidx.emoji2 1.4.0 emoji2
androidx.graphics 1.0.1 graphics-path
androidx.interpolator 1.0.0 interpolator
androidx.profileinstaller 1.4.0 profileinstaller
androidx.startup 1.1.1 startup-runtime
androidx.tracing 1.2.0 tracing
androidx.versionedparcelable 1.1.1 versionedparcelable
androidx.autofill 1.0.0 autofill
androidx.concurrent 1.1.0 concurrent-futures@jar
com.google.guava 1.0 listenablefuture@jar
javax.inject 1 javax.inject@jar
androidx.test 1.0.1 annotation
androidx.test 1.5.0 core runner
androidx.test 1.8.0 monitor
androidx.test.ext 1.1.5 junit
androidx.test.services 1.4.2 storage
androidx.test.espresso 3.5.0 espresso-core
androidx.test.espresso 3.7.0 espresso-idling-resource
org.hamcrest 1.3 hamcrest-library@jar hamcrest-integration@jar
org.jetbrains.kotlinx 1.10.2 kotlinx-coroutines-test-jvm@jar'
coords=()
while read -r group version artifacts; do
  for a in $artifacts; do
    type=aar; [[ $a == *@jar ]] && type=jar a=${a%@jar}
    coords+=("$group:$a:$version:$type")
  done
done <<< "$list"
path() { IFS=: read -r g a v t <<< "$1"; echo "$repo/${g//.//}/$a/$v/$a-$v.$t"; }
for c in "${coords[@]}"; do [ -f "$(path $c)" ] || echo $c; done |
  xargs -r -P 4 -I{} mvn -q -B -Dmaven.repo.local="$repo" dependency:get -Dtransitive=false -Dartifact={}
packages=() sources=()
for c in "${coords[@]}"; do
  f=$(path $c) d=$out/${c//:/_}
  if [[ $c == *:jar ]]; then unzip -qo "$f" -d target/classes; continue; fi
  mkdir -p $d && unzip -qo "$f" -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d target/classes
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)")
  [ -d $d/res ] && sources+=(-S $d/res)
done
# aapt of API 29 reads neither android:lStar nor the <id name=.../> shorthand
find $out -path '*/res/values*' -name '*.xml' -exec sed -i -e '/android:lStar/d' \
  -e 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J $out/gen -F target/finman.apk \
  "${sources[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d target/classes $(find $out/gen -name R.java)
touch $out/.done
