{"schema":"${op.schema}","table":"${op.table}","type":"${op.type}","cols":{<#list op.cols.col as col>"${col.name}":"${col.value!""}"<#sep>,</#list>}}
