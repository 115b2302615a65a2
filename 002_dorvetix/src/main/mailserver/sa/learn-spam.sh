#!/bin/sh
# learn-spam.sh <sa dir> <message file>: SAAdmin.learnSpam runs it for each message a user marks
# as spam. The message joins the spam corpus <sa dir>/spam; with SpamAssassin installed, sa-learn
# also learns it into the Bayes database kept in <sa dir>.
mkdir -p "$1/spam" && cp "$2" "$1/spam/"
if command -v sa-learn >/dev/null 2>&1; then sa-learn --spam --dbpath "$1" "$2"; fi
