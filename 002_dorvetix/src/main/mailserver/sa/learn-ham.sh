#!/bin/sh
# learn-ham.sh <sa dir> <message file>: SAAdmin.learnHam runs it for each message a user marks
# as not spam. The message joins the ham corpus <sa dir>/ham; with SpamAssassin installed, sa-learn
# also learns it into the Bayes database kept in <sa dir>.
mkdir -p "$1/ham" && cp "$2" "$1/ham/"
if command -v sa-learn >/dev/null 2>&1; then sa-learn --ham --dbpath "$1" "$2"; fi
