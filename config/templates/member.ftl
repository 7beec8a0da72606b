{"member":"${op}"}
